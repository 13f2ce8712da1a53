/*
 * Message record whose five fields are set once by the constructor. Only type and message have
 * getters, so sender, recipient and date are never read back in this code.
 */
package co.jalvarex.vehiculo.bean;

import java.util.Date;

public class MessageQueue {

	private String type;
	private String sender;
	private String recipient;
	private String message;
	private Date date;

	public MessageQueue(String type, String sender, String recipient, String message, Date date) {
		this.type = type;
		this.sender = sender;
		this.recipient = recipient;
		this.message = message;
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
