// Stand-in for authlib's com.mojang.authlib.GameProfile: a player's id and login name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
