package com.belvator.hook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.AccessControlException;
import java.util.Random;

/**
 * This class has been implemented to restart and shut down a Tomcat instance on
 * command. In order for everything to work, tomcat startup and shutdown scripts
 * must be given and/or jvm host and port must be given.
 *
 */
public class Agent {
	
	/**
	 * This method configures Tomcat for restarting it if need be.
	 * 
	 * 1- First of all we collect data that we need from environment variables.
	 *    AGENT_RESTART_PORT : Port that is used by this agent
	 *    AGENT_RESTART_ADDRESS : Address that this agent NIC listens. default should be "localhost".
	 *    AGENT_RESTART_COMMAND : Command that Agent listens to retart Tomcat instance.
	 *    TOMCAT_SHUTDOWN_COMMAND : Command that is used by Tomcat to shutdown itself.
	 *    
	 * 2- Starts listening TCP/IP port to listen for RESTART_COMMAND.
	 * 
	 * 3- When RESTART_COMMAND has recieved we run certain shell command to restart Tomcat.
	 * 
	 */
	private void configure() {
		// Reads its settings from the environment and then serves one connection at a time,
		// forever. Only a failure to bind or accept ends the process.
		System.out.println("Starting to configure Tomcat Restarting Agent");
		Random random = new Random();
		String agentport = System.getenv("AGENT_RESTART_PORT");
		String address = System.getenv("AGENT_RESTART_ADDRESS");
		String restartCommand = System.getenv("AGENT_RESTART_COMMAND");
		// This is the same variable that shutdown() and restart() send to Tomcat. If it is unset,
		// "SHUTDOWN" is accepted here, but shutdown() then returns without doing anything.
		String catalinaShutDown = System.getenv("TOMCAT_SHUTDOWN_COMMAND");
		int port = 9999;
		String defaultAddress = "localhost";
		String defaultRestartCommand = "RESTART";
		String defaultShutdownCommand = "SHUTDOWN";

		if (agentport != null) {
			try {
				// A non-numeric value is ignored and the port stays 9999.
				port = Integer.parseInt(agentport);
			} catch (NumberFormatException nfe) {
			}
		}

		// An empty string counts as unset, so the default is used.
		if (address == null || address.equals("")) address = defaultAddress;
		if (restartCommand == null || restartCommand.equals("")) restartCommand = defaultRestartCommand;
		if (catalinaShutDown == null || catalinaShutDown.equals("")) catalinaShutDown = defaultShutdownCommand;
		
		// Let's open ServerSocket to listen TCP/IP port which will be used by Tomcat
		// to restart java instance when it is needed.
		ServerSocket serverSocket = null;

		// Opening socket to listen to RESTART commands
		try {
			System.out.println("Agent Address : " + address);
			System.out.println("Agent Port : " + port);
			System.out.println("Agent Inet Address : " + InetAddress.getByName(address));
			// With a backlog of 1, only one connection can wait while a command is being handled.
			// The socket listens only on the resolved address.
			serverSocket = new ServerSocket(port, 1, InetAddress.getByName(address));
			System.out.println("Socket has opened at " + address + " on port " + port );
		} catch (Throwable t) {
			System.out.println("Unable to open socket at " + address + " on port " + port);
			t.printStackTrace(System.out);
			System.exit(1);
		}

		// Start accepting RESTART and SHUTDOWN commands.
		System.out.println("Starting to accept at " + address + " on port " + port );

		for(;;) {
			// Let's opne server socket and wait for a command.
			
			Socket socket = null;
			InputStream stream = null;
			
			try {
				// This blocks until a client connects. Restart and shutdown run on this thread, so
				// no other command is read until they return.
				socket = serverSocket.accept();
				System.out.println("New connection has been received from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
				// A client that sends nothing times out after 10 seconds. The read at 112 then
				// throws, and that is treated as end of input.
				socket.setSoTimeout(10000);
				stream = socket.getInputStream();
			} catch (AccessControlException ace) {
				ace.printStackTrace(System.out);
				continue;
			} catch (IOException io) {
				System.out.println("IOException has occured on ServerSocket listening on adress " + address + " on port " + port);
				io.printStackTrace(System.out);
				// Also reached after serverSocket was closed at 144 or 162, so a failed restart or
				// shutdown ends the process on the next accept.
				System.exit(1);
			}

			StringBuilder command = new StringBuilder();
			int expected = 1024; // Cut off to avoid DoS attack

			// Entered only when the restart command is longer than 1024 characters. It keeps
			// changing the cap until it is at least that length.
			while (expected < restartCommand.length()) {
				expected += random.nextInt() % 1024;
			}
			while (expected > 0) {
				int ch = -1;

				try {
					ch = stream.read();
				} catch (IOException e) {
					e.printStackTrace(System.out);
					ch = -1;
				}
				// EOF (-1), CR and LF all end the command, so "RESTART\n" matches "RESTART". Each
				// byte is taken as one char.
				if (ch < 32)  // Control character or EOF terminates loop
					break;
				command.append((char) ch);
				expected--;
			}

			// Close the socket now that we are done with it
			try {
				socket.close();
			} catch (IOException ie) {
			}

			// The match is exact and case-sensitive. If both commands are the same, the restart
			// branch wins.
			boolean isrestartCommand = command.toString().equals(restartCommand);
			boolean isShutdownCommand = command.toString().equals(catalinaShutDown);

			if (isrestartCommand) {
				
				System.out.println("Startup command has received succefully, starting to restart Tomcat...");
				// Let's restart it !!!
				try {
					restart();
				} catch (ConnectException connectException) {
					System.out.println("Unable to connect server. Probably server has already shut down.");
					connectException.printStackTrace(System.out);
				} catch (Exception exp) {
					System.out.println("Error has occured while restarting server.");
					try {
						serverSocket.close();
					} catch (IOException ioexc) {
						ioexc.printStackTrace(System.out);
					}
					exp.printStackTrace(System.out);
				}

			} else if (isShutdownCommand) {
				
				System.out.println("Shutdown command has received succefully, starting to shutdown Tomcat...");
				try {
					shutdown();
				} catch (ConnectException connectException) {
					System.out.println("Unable to connect server. Probably server has already shut down.");
					connectException.printStackTrace(System.out);
				} catch (Exception exp) {
					System.out.println("Error has occured while shutdowning server.");
					try {
						serverSocket.close();
					} catch (IOException ioexc) {
						ioexc.printStackTrace(System.out);
					}
					exp.printStackTrace(System.out);
				}
			} else {
				System.out.println("Wrong command has been provided. Only shutdown and start commands are valid!");
			}
		}
	}
	
	/**
	 * This method shuts down Tomcat server instance.
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception {
		
		String catalinaAdress = System.getenv("TOMCAT_SHUTDOWN_ADDRESS");
		String catalinaPort = System.getenv("TOMCAT_SHUTDOWN_PORT");
		String catalinaShutDown = System.getenv("TOMCAT_SHUTDOWN_COMMAND");
		
		if (catalinaAdress == null || catalinaAdress.equals("")) {
			System.out.println("Tomcat shutdown address must be given to shutdown server.");
			return;
		}
		
		if (catalinaPort == null || catalinaPort.equals("")) {
			System.out.println("Tomcat shutdown port must be given to shutdown server.");
			return;
		}
		
		if (catalinaShutDown == null || catalinaShutDown.equals("")) {
			System.out.println("Tomcat shutdown command must be given to shutdown server.");
			return;
		}
		
		// Shutting down server using shutdown port and shutdown command that defined in SERVER_HOME/conf/server.xml
		Socket socket = new Socket(catalinaAdress, Integer.parseInt(catalinaPort));
		OutputStream stream = socket.getOutputStream();
			
		// OutputStream.write keeps only the low 8 bits of each char.
		for (int i = 0; i < catalinaShutDown.length(); i++)
			stream.write(catalinaShutDown.charAt(i));
		stream.flush();
		stream.close();
		socket.close();
			
		// wait 5 seconds to make sure server has been shut down.
		Thread.sleep(5000);
		
		// Checks if server really shut down.
		SocketAddress adress = new InetSocketAddress(catalinaAdress, Integer.parseInt(catalinaPort));
		
		// Returns only once a connect is refused or times out after 1 second. While Tomcat keeps
		// listening, this loops with no limit.
		while (true) {
			try {
				socket = new Socket();
				socket.connect(adress, 1000);
				socket.close();
			} catch (Exception exp) {
					break;
			}
		}
	}

	/**
	 * This method does following activities step by step.
	 * 
	 * 1- Shutdown Tomcat using given host,port and shutdown command. Shutdown command is collected from "TOMCAT_SHUTDOWN_COMMAND" environment variable.
	 *    It means that shutdown command must be defined in server.xml as it was shown below. <Server port="9191" shutdown="XYZTOMCATSHUTYDOWNCOMMANDXYZ"></br>
	 *    Ex: TOMCAT_SHUTDOWN_COMMAND="XYZTOMCATSHUTYDOWNCOMMANDXYZ"
	 *    
	 * 2- After shutdown operation we wait 5 seconds for sure.
	 * 
	 * 3- Checks if server really shut down. We initiate a socket then try to connect to host and port to check if server socket still listening.
	 *    If it tries to connect endlessly to this port that means it is still alive. If it gives exception then it means it is dead we can continue to
	 *    start new instance.
	 * 
	 * 4- Runs Tomcat using given shell command and Tomcat startup script.
	 * 
	 * @throws Exception
	 */
	public void restart() throws Exception {
		
		String startupOsCommand = System.getenv("TOMCAT_STARTUP_PROCESS_CMD");
		String startupOsCommandArgs = System.getenv("TOMCAT_STARTUP_PROCESS_CMD_ARGS");
		String startScriptLocation = System.getenv("TOMCAT_STARTUP_SCRIPT");
		String catalinaAdress = System.getenv("TOMCAT_SHUTDOWN_ADDRESS");
		String catalinaPort = System.getenv("TOMCAT_SHUTDOWN_PORT");
		String catalinaShutDown = System.getenv("TOMCAT_SHUTDOWN_COMMAND");
		
		if (startupOsCommand == null || startupOsCommand.equals("")) {
			System.out.println("Tomcat startup os command must be given to start server.");
			return;
		}
		
		if (startScriptLocation == null || startScriptLocation.equals("")) {
			System.out.println("Tomcat startup script must be given to start server.");
			return;
		}
		
		if (catalinaAdress == null || catalinaAdress.equals("")) {
			System.out.println("Tomcat shutdown address must be given to shutdown server.");
			return;
		}
		
		if (catalinaPort == null || catalinaPort.equals("")) {
			System.out.println("Tomcat shutdown port must be given to shutdown server.");
			return;
		}
		
		if (catalinaShutDown == null || catalinaShutDown.equals("")) {
			System.out.println("Tomcat shutdown command must be given to shutdown server.");
			return;
		}
		
		// Errors while sending the shutdown are ignored, for example when Tomcat is already down.
		// The port check below still decides whether to start.
		try {
			// Shutting down server using shutdown port and shutdown command that defined in SERVER_HOME/conf/server.xml
			Socket socket = new Socket(catalinaAdress, Integer.parseInt(catalinaPort));
			OutputStream stream = socket.getOutputStream();
			
			for (int i = 0; i < catalinaShutDown.length(); i++)
				stream.write(catalinaShutDown.charAt(i));
			stream.flush();
			stream.close();
			socket.close();
			
			// wait 5 seconds to make sure server has been shut down.
			Thread.sleep(5000);
		} catch (Exception exp) {}
		
		
		// Checks if server really shut down.
		SocketAddress adress = new InetSocketAddress(catalinaAdress, Integer.parseInt(catalinaPort));
		
		// Tomcat is started only from the catch block, that is, once its shutdown port stops
		// accepting connections.
		try {
			while (true) {
				Socket socket = new Socket();
				socket.connect(adress, 1000);
				socket.close();
			}
		} catch (Exception exp) {
			String catalinaHome = System.getenv("CATALINA_HOME");
			String catalinabin = catalinaHome + File.separator + "bin";
			File file = new File(startScriptLocation);
			ProcessBuilder oProcBuilder = null;
			
			// Starting Tomcat instance.
			if (startupOsCommandArgs != null  && !startupOsCommandArgs.equals("")) {
				// The args string is passed as one argument and is not split on spaces.
				oProcBuilder = new ProcessBuilder(startupOsCommand, startupOsCommandArgs, file.getName());
			} else {
				// Only the script's file name is passed and the process runs in CATALINA_HOME/bin,
				// so the script must be in that directory.
				oProcBuilder = new ProcessBuilder(startupOsCommand, file.getName());
			}
			
			// Let's start it.
			oProcBuilder.redirectErrorStream(true);
			oProcBuilder.directory(new File(catalinabin));
			InputStream is = null;
			
			try {
				Process process = oProcBuilder.start();
				is = process.getInputStream();
				// The child's output must be read, or it can block once the pipe buffer fills.
				new Thread(new AgentThread(is)).start();
			} catch (IOException exe1) {
				exe1.printStackTrace();
			}
		}
	}
	
	/**
	 * Here we are starting to run implemented code.
	 * 
	 * @param args is still unused!
	 */
    public static void main(String[] args) {
    	Agent agent = new Agent();
    	agent.configure();
    }
}
