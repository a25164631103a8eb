package examples.connectionParametersRuntimeEdit;

import com.google.common.base.Charsets;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.quadenia.jmockets.JMocket;
import us.quadenia.jmockets.connection.ConnectResult;
import us.quadenia.jmockets.packet.send.SendParam;

public class Client {
	private static final Logger logger = LoggerFactory.getLogger(Client.class);
	
	/**
	 * Client first sets the MTU, then sends messages one by one up to the given amount.
	 * Then changes connectionParameters via method call and repeats execution of the first part.
	 */
	public static void main(String[] args) throws InterruptedException, SocketException {

		//Default parameters
		String serverIP = "127.0.0.1";
		int port = 5000;

		//Create a mocket
		JMocket mocket = JMocket.builder().build();

		//Change the MTU of the mocket
		mocket.changeConfiguration(conf -> conf.setMtu(700));

		// The MTU of 700 is set before connecting, so the connection is made with it.
		logger.info("Launching connections toward: {}:{} ...", serverIP, port);

		//Connect
		ConnectResult cr = mocket.connect(new InetSocketAddress(serverIP, port), 30000);
		// Any result but SUCCESS ends the process before anything is sent.
		if (cr != ConnectResult.SUCCESS) {
			logger.error("Connection error");
			System.exit (-1);
		}

		logger.info("Connection success!");

		//Create sendParam
		SendParam sendParam = SendParam.Builder.newInstance().setReliable(true).setSequenced(false).setPriority((byte) 1).build();

		//send messages the first time
		sendMessages(25, mocket, sendParam);

		//change ConnectionParameters
		logger.info("--- Changing ConnectionParameters! ---");
		// Applied on the open connection between the two batches, so the second batch runs with a
		// 1000 ms maximum RTO and a 5000 ms linger time.
		mocket.changeConfiguration(connectionParameters -> {
			connectionParameters.setMaximumRTO(Duration.ofMillis(1000));
			connectionParameters.setConnLingerTime(Duration.ofMillis(5000));
		});

		//send messages the second time
		sendMessages(25, mocket, sendParam);
		logger.info("All messages sent!");

		mocket.close();
	}

	/**
	 * Sends up to amount messages 500 ms apart, so 25 take about 12.5 s. It stops at the first
	 * nonzero result code.
	 */
	private static void sendMessages(int amount, JMocket mocket, SendParam sendParam) throws InterruptedException {

		//Create buffer for the message
		ByteBuffer messageBuffer = ByteBuffer.allocate(1024);

		//get & print connectionParameters
		mocket.changeConfiguration(connectionParameters -> {
			// Here the callback only reads the parameters for logging; nothing is changed.
			logger.info("MTU: " + connectionParameters.getMtu() + " - MaximumRTO: " + connectionParameters.getMaximumRTO() + " - LingerTime: " + connectionParameters.getConnLingerTime());
		});

		for(int i = 1; i <= amount; i++) {

			//Create message and put it in the buffer
			String message = String.format("Hello there %d!", i);
			// The send below passes the full 1024-byte backing array, not only the message bytes,
			// so every message goes out as 1024 bytes.
			messageBuffer.put(message.getBytes(Charsets.UTF_8));

			//Send it!
			int resultCode = mocket.send(messageBuffer.array(), 0, messageBuffer.array().length, sendParam);

			// Resets the position to 0 so the next message is written from the start of the
			// buffer.
			messageBuffer.clear();

			//check resultCode (0 should be the correct one)
			if(resultCode != 0) {
				//error
				break;
			}

			//Wait 500 ms before sending the next message
			Thread.sleep(500);
		}
	}
}
