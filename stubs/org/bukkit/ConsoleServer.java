// Stand-in of the host: a console server that loads the plug-in of plugin.yml as a Bukkit server
// would and reads its commands from standard input. It is not part of the plug-in's jar.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Prints each record of the server logger on the console as "[LEVEL] message". The console
 * holds every permission.
 */
public class ConsoleServer extends Handler implements Server, CommandSender {

	private static final Logger logger = Logger.getLogger("Server");
	private final ExecutorService tasks = Executors.newCachedThreadPool();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, Map<String, String>> usages;
	private final JavaPlugin plugin;

	/**
	 * Loads the plug-in with its data folder in plugins and enables it.
	 */
	@SuppressWarnings("unchecked")
	public ConsoleServer(File plugins) throws Exception {
		Bukkit.setServer(this);
		logger.setUseParentHandlers(false);
		logger.addHandler(this);
		Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		String name = (String) yml.get("name");
		usages = (Map<String, Map<String, String>>) yml.get("commands");
		for(String command : usages.keySet()) commands.put(command, new PluginCommand());
		Logger pluginLogger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				record.setMessage("[" + name + "] " + record.getMessage());
				super.log(record);
			}
		};
		pluginLogger.setParent(logger);
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(name, new File(plugins, name), pluginLogger, commands);
		plugin.onEnable();
		// As at the JVM's exit, the log handlers are closed; the tasks that this starts still run.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LogManager.getLogManager().reset();
			awaitTasks();
		}));
	}

	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer(new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null && !line.equals("stop")) {
			server.command(line);
		}
		server.stop();
	}

	/**
	 * Runs one console line: a command of plugin.yml (completed instead where the line ends in
	 * a TAB), or "log LEVEL message", which logs as the game itself would.
	 */
	public void command(String line) {
		boolean tab = line.endsWith("\t");
		String[] words = line.replaceFirst("^/", "").replace("\t", "").split(" ", tab ? -1 : 0);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		PluginCommand command = commands.get(words[0]);
		if(words[0].equals("log") && words.length > 2) {
			logger.log(Level.parse(words[1]), line.split(" ", 3)[2]);
		} else if(command == null) {
			sendMessage("Unknown command.");
		} else if(tab) {
			System.out.println(String.join(" ", command.getTabCompleter().onTabComplete(this, command, words[0], args)));
		} else if(!command.getExecutor().onCommand(this, command, words[0], args)) {
			sendMessage(usages.get(words[0]).get("usage").replace("<command>", words[0]));
		}
	}

	/**
	 * Disables the plug-in and waits for the tasks still running.
	 */
	public void stop() {
		plugin.onDisable();
		awaitTasks();
		logger.removeHandler(this);
	}

	private void awaitTasks() {
		tasks.shutdown();
		try {
			tasks.awaitTermination(5, TimeUnit.MINUTES);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public BukkitTask runTaskAsynchronously(Runnable task) {
		Future<?> f = tasks.submit(task);
		return f::isCancelled;
	}

	@Override
	public boolean hasPermission(String permission) {
		return true;
	}

	@Override
	public void sendMessage(String message) {
		logger.info(message);
	}

	@Override
	public void publish(LogRecord record) {
		System.out.println("[" + record.getLevel() + "] " + record.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
