// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: the "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
