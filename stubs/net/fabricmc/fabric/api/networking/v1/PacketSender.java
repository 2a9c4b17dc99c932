// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: only named as a listener parameter type.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
