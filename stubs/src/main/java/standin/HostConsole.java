/*
 * Stand-in server: the ConsoleCommandSender. It is an operator; what it is told is printed as
 * "[console] text".
 */
package standin;

import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;

final class HostConsole implements ConsoleCommandSender {

    private final HostServer server;

    HostConsole(HostServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        // Messages are printed with a "[console] " prefix here, which the server's own console
        // does not add.
        server.out().print("[console] " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.plugins().permissionSet(Map.of(), true, name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.plugins().permission(Map.of(), true, name);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
