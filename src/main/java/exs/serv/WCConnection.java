/*
 * Holds a socket with an int number, both set by the package-private constructor and then only
 * read.
 */
package exs.serv;

import java.net.Socket;

public class WCConnection {
	private Socket socket_;
	private int number_;
	
	WCConnection(Socket socket, int number) {
		socket_ = socket;
		number_ = number;
	}
	
	public final int getNumber() {
		return number_;
	}
	
	public final Socket getSocket() {
		return socket_;
	}
}
