// Stand-in server (host side): the console sender; what it is told is printed as [console] lines.
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

final class SConsole implements ConsoleCommandSender {
    private final Out out;

    SConsole(Out out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            out.lines("[console] ", message);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
