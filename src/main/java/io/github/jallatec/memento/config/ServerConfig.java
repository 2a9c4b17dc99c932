package io.github.jallatec.memento.config;

/**
 * @param enabled the master switch; off denies every request
 * @param survivalAllowed whether players in survival or adventure may use it
 * @param creativeAllowed whether players in creative may use it
 */
public record ServerConfig(boolean enabled, boolean survivalAllowed, boolean creativeAllowed) {

    public static final ServerConfig DEFAULT = new ServerConfig(true, true, true);
}
