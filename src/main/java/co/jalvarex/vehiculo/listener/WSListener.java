/*
 * Callbacks for a socket connection's incoming messages, errors, opening and closing.
 */
package co.jalvarex.vehiculo.listener;

public interface WSListener{
	
	public void onMessage(String message);
	
	public void onError(Throwable cause);
	
	public void onOpen();
	
	public void onClose();

}
