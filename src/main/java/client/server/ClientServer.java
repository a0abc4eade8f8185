package client.server;

/**
 * The client service.
 */
public class ClientServer {

	/**
	 * The folder the client service watches; the start-up status files report it.
	 */
	public static String uploadDir;

}
