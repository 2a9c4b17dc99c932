/*
 * Registers the client side of the mod: a receiver for each server payload, a disconnect handler,
 * and the preview renderer, HUD and key bindings. Each receiver hands its payload to one shared
 * instance (ClientPreview, ClientOutcome or MementoHud). It schedules that work with the client's
 * execute, so the state changes on the client thread rather than inside the network callback.
 * Disconnect empties all three.
 */
package io.github.jallatec.memento.client;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.client.hud.MementoHud;
import io.github.jallatec.memento.client.input.MementoKeys;
import io.github.jallatec.memento.client.preview.ClientPreview;
import io.github.jallatec.memento.client.preview.PreviewGhostRenderer;
import io.github.jallatec.memento.client.sound.MementoSounds;
import io.github.jallatec.memento.client.testing.TwoClientRun;
import io.github.jallatec.memento.net.CheckpointPreviewPayload;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.OperationDetailsPayload;
import io.github.jallatec.memento.net.PreviewClearPayload;
import io.github.jallatec.memento.net.PreviewSnapshotPayload;
import io.github.jallatec.memento.net.RestoreResultPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client entry point. It owns the *drawing* of previews: the server sends a
 * snapshot and this side shows it. Previews are only drawn, never performed.
 */
public class MementoClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(
                PreviewSnapshotPayload.TYPE,
                (payload, context) ->
                        context.client().execute(() -> ClientPreview.get().show(payload.snapshot())));

        // The server can withdraw a preview; this calls the same cancel that the disconnect
        // handler uses.
        ClientPlayNetworking.registerGlobalReceiver(
                PreviewClearPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientPreview.get().cancel()));

        // The server decides what happened; the client stores it, shows it on
        // the HUD and plays its sound. History, details and checkpoint
        // previews are only stored, for the views that ask for them.
        ClientPlayNetworking.registerGlobalReceiver(
                RestoreResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The result is stored first, so anything reading ClientOutcome while the new
                    // HUD notice shows already sees it; the sound then follows the same outcome.
                    ClientOutcome.get().received(payload);
                    MementoHud.get().show(payload);
                    MementoSounds.forOutcome(payload);
                }));
        // Each of these only replaces the stored history, or the stored view for the same
        // operation or checkpoint id.
        ClientPlayNetworking.registerGlobalReceiver(
                HistoryPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientOutcome.get().received(payload)));
        ClientPlayNetworking.registerGlobalReceiver(
                OperationDetailsPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientOutcome.get().received(payload)));
        ClientPlayNetworking.registerGlobalReceiver(
                CheckpointPreviewPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientOutcome.get().received(payload)));

        // All three are emptied so that nothing from the previous server is drawn or read after
        // joining another.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientPreview.get().cancel();
            ClientOutcome.get().clear();
            MementoHud.get().clear();
        });

        // MementoHud.register hooks both the HUD's tick counter and its draw.
        PreviewGhostRenderer.register();
        MementoHud.register();
        MementoKeys.register();

        // The two-client testing harness.
        TwoClientRun.register();

        MementoLog.operation("ready on the client - previews are drawn, never performed; Z undoes, Y redoes");
    }
}
