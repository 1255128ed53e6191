/*
 * Bridges a SunSPOT radio link into the sensor emulator's proxy interface. The setters configure
 * it, and create copies the channel descriptions into the sensor model. start builds a
 * communicator and runs it on a single-thread executor. The communicator prepares the basestation,
 * listens for radiograms and stores the three doubles from the configured SPOT in volatile fields,
 * which measureData returns by channel index. init blocks on a one-shot latch until the
 * communicator first reports availability or gives up, and availability changes go to property
 * listeners and the model.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.ConnectionType;
import com.sun.kvem.sensor.api.ContextType;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.spot.io.j2me.radiogram.RadiogramConnection;
import com.sun.spot.peripheral.SpotFatalException;
import com.sun.spot.peripheral.TimeoutException;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class SunSpotSensorProxy implements GuiSensorProxy {
	private static final Logger LOGGER = Logger
			.getLogger(SunSpotSensorProxy.class);

	/**
	 * Name of the system property that initBasestation sets to the configured port.
	 */
	private static final String SERIAL_PORT = "SERIAL_PORT";

	/**
	 * Retry budget for the communicator loop; a failed basestation init sleeps one second, so 100
	 * straight failures take about 100 seconds.
	 */
	private static final int DEFAULT_UNSUCCESSFULL_TRY = 100;

	/**
	 * only if true the proxy tries to connect to the SunSPOT
	 */
	private boolean enabled;

	/**
	 * Amount of ms to wait for a datagram to arrive
	 */
	private long datagramReceiveTimeout;

	/**
	 * Location of the port, where the SunSPOT basestation is connected to
	 */
	private String possibleBasestationPort;

	/**
	 * Compared with each datagram's sender address in process; it is copied into the communicator
	 * when start runs, so later changes need a new start.
	 */
	private String spotAddress;

	/**
	 * Used to build the radiogram URL; like spotAddress it is copied when the communicator is
	 * constructed.
	 */
	private int datagramPort;

	/**
	 * How often a [re]start of the SunSpot communicator will be done. If this
	 * number is reached, restart will stop. This prevents an errornous restart
	 * mechanism
	 */
	private int unsuccessfullTry = DEFAULT_UNSUCCESSFULL_TRY;

	/**
	 * Filled by addChannel and read only by create, so channels must be added before create is
	 * called.
	 */
	private List<DefaultGuiChannelProxy> channelProxies = new ArrayList<DefaultGuiChannelProxy>();

	private final transient SensorModel sensor = new SensorModel();
	private final transient SpotControlls spotControlls = new SpotControlls();

	private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(
			this);
	/**
	 * Identity of the current communicator: both of its loops keep running only while this field
	 * still points at them, so stop (which nulls it) or a new start ends older loops.
	 */
	private transient volatile SunSpotCommunicator sunSpotCommunicator;

	private transient ExecutorService singleThreadExecutor;

	/**
	 * Once true it stays true; later initBasestation calls return at the already-initialized
	 * check.
	 */
	private volatile boolean initBasestationDone;

	protected volatile boolean sensorInitialized;

	/**
	 * Changed only through compareAndSet in setSensorAvailable, so events fire on real transitions
	 * only.
	 */
	private AtomicBoolean sensorAvailable = new AtomicBoolean();

	/*
	 * written by the communicator thread, read by measureData
	 */
	protected volatile double channelRawDataX;
	protected volatile double channelRawDataY;
	protected volatile double channelRawDataZ;

	/**
	 * One-shot: released by the first setSensorAvailable call or by the end of a communicator run;
	 * after that, init returns at once with the current availability.
	 */
	private transient CountDownLatch sensorAvailableLatch = new CountDownLatch(
			1);

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDatagramReceiveTimeout(long datagramReceiveTimeout) {
		this.datagramReceiveTimeout = datagramReceiveTimeout;
	}

	public void setPossibleBasestationPort(String possibleBasestationPort) {
		this.possibleBasestationPort = possibleBasestationPort;
	}

	public void setSpotAddress(String spotAddress) {
		this.spotAddress = spotAddress;
	}

	public void setDatagramPort(int datagramPort) {
		this.datagramPort = datagramPort;
	}

	public void setBasestationRetry(int unsuccessfullTry) {
		this.unsuccessfullTry = unsuccessfullTry;
	}

	public void create() {
		for (int i = 0; i < channelProxies.size(); i++) {
			sensor.addChannel(channelProxies.get(i).getChannelInfo());
		}
	}

	/**
	 * The executor is created even when disabled, so stop and the Reconnect action still have one
	 * to use.
	 */
	public void start() {
		sunSpotCommunicator = new SunSpotCommunicator();
		singleThreadExecutor = Executors.newSingleThreadExecutor();
		if (!enabled) {
			LOGGER.warn("SunSPOT proxy disabled");
		} else {
			singleThreadExecutor.execute(sunSpotCommunicator);
		}
	}

	/**
	 * shutdownNow interrupts the worker, and clearing the communicator ends its loops even if the
	 * interrupt is swallowed; stop must follow start, since the executor is null before it.
	 */
	public void stop() {
		singleThreadExecutor.shutdownNow();
		singleThreadExecutor = null;
		sunSpotCommunicator = null;
	}

	/**
	 * When enabled, init must follow start, because initBasestation synchronizes on the
	 * communicator and synchronizing on null throws NullPointerException.
	 */
	public boolean init() {
		initBasestation();

		if (initBasestationDone) {
			try {
				sensorAvailableLatch.await();
			} catch (InterruptedException e) {
				// An interrupt leaves sensorInitialized as it was.
				return false;
			}

			final boolean available = sensorAvailable.get();
			// process copies incoming values only while this flag is true.
			sensorInitialized = available;
			return available;
		} else {
			sensorInitialized = false;
			return false;
		}

	}

	/**
	 * Only clears the flag, so the communicator keeps receiving, but the channel fields stop
	 * changing and measureData returns the last values.
	 */
	public synchronized boolean finish() {
		sensorInitialized = false;
		return true;
	}

	/**
	 * Index 0, 1 and 2 map to X, Y and Z; for example, measureData(1) returns the Y value, and any
	 * other index returns null. Values stay 0.0 until a datagram arrives after init.
	 */
	public Data measureData(int channel) {
		final double channelData;
		switch (channel) {
		case 0:
			channelData = channelRawDataX;
			break;
		case 1:
			channelData = channelRawDataY;
			break;
		case 2:
			channelData = channelRawDataZ;
			break;
		default:
			return null;
		}

		return new Data(channelData, 0.05f, true);
	}

	public Sensor getSensorInfo() {
		return sensor;
	}

	public void setDescription(String description) {
		sensor.setDescription(description);
	}

	public void setQuantity(String quantity) {
		sensor.setQuantity(quantity);
	}

	public void setContext(String context) {
		sensor.setContextType(ContextType.getByString(context));
	}

	public void setConnection(String connection) {
		sensor.setConnType(ConnectionType.getByString(connection));
	}

	public void setModel(String model) {
		sensor.setModel(model);
	}

	public void setMaxBuffer(int maxBuffer) {
		sensor.setMaxBufSize(maxBuffer);
	}

	public void addChannel(DefaultGuiChannelProxy proxy) {
		channelProxies.add(proxy);
	}

	/**
	 * inits the Basestation connected to the PC. This has to be done once.
	 * 
	 * @return true if init was successful
	 */
	private boolean initBasestation() {
		if (!enabled) {
			return false;
		}
		// Serializes the init from the init caller and from the communicator thread; the inner
		// check on this then returns early once one has succeeded.
		synchronized (sunSpotCommunicator) {
			final String port = possibleBasestationPort;

			spotControlls
					.log("\nLooking up Basestation at: "
							+ port
							+ "\nUsing SPOT address: "
							+ spotAddress
							+ "\nTo change default walues, edit "
							+ "\ntoolkit-lib/emulator/generic/core/SensorProxyServer/SunSpotSensorProxy.bean");
			synchronized (this) {
				if (initBasestationDone) {
					spotControlls.log("BaseStation already initialized!");
					return true;
				}
			}

			try {
				// For example, "COM3" passes but "/dev/ttyUSB0" is rejected with false, so the
				// communicator counts a try and sleeps.
				if (!port.startsWith("COM")) {
					spotControlls.log("Port must start with COM. Was: " + port);
					return false;
				}
				spotControlls.log("Initializing BaseStation ...");
				// No device is contacted here; initialization only records the port in the system
				// property.
				System.setProperty(SERIAL_PORT, port);
				initBasestationDone = true;
				spotControlls.log("Base station initialized");
				return true;
			} catch (SpotFatalException ex) {
				LOGGER.error("Spot Fatal exception", ex);
				spotControlls.log("Initialization failed: " + ex.getMessage()
						+ "\nSee device.log");
			} catch (IllegalArgumentException e) {
				LOGGER.error("Illegal Argument", e);
				spotControlls.log("Initialization failed: " + e.getMessage()
						+ "\nSee device.log");
			}

			return false;
		}

	}

	private void setSensorAvailable(boolean available) {
		try {
			// The swap succeeds only when the value actually changes: reporting true while already
			// true does nothing.
			if (sensorAvailable.compareAndSet(!available, available)) {
				if (!available) {
					// Going unavailable clears sensorInitialized, so init has to be called again
					// before new values are copied.
					sensorInitialized = false;
				}
				pcs.firePropertyChange("available", !available, available);

				// also change model
				sensor.setAvailable(available);
				spotControlls.log("Set sensor "
						+ (available ? "available." : "unavailable."));
			}
		} finally {
			// This runs even when nothing changed, so a caller waiting in init is released by any
			// first report.
			sensorAvailableLatch.countDown();
		}
	}

	public JComponent getGuiControls() {
		return spotControlls;
	}

	public boolean isAvailableWritable() {
		return false;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public SensorDataWriter getSensorDataWriter() {
		return DefaultSensorDataWriter.getInstance();
	}

	class SpotControlls extends JPanel {
		private JTextArea logArea;
		private Action connectAction;

		public SpotControlls() {
			// This changes the global TextArea font default to 12 points, which affects every text
			// area created afterwards, not only this log.
			Font font = (Font) UIManager.getDefaults().get("TextArea.font");
			UIManager.getDefaults().put("TextArea.font",
					font.deriveFont((float) 12));

			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

			connectAction = new AbstractAction("Reconnect") {
				public void actionPerformed(ActionEvent e) {
					// The current communicator is resubmitted; the button is enabled only after a
					// run has ended.
					singleThreadExecutor.execute(sunSpotCommunicator);
				}
			};
			connectAction.setEnabled(false);

			logArea = new JTextArea();
			JButton connectButton = new JButton(connectAction);
			this.add(new JScrollPane(logArea));
			this.add(Box.createVerticalStrut(4));

			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
			buttons.add(Box.createHorizontalGlue());
			buttons.add(connectButton);

			this.add(buttons);
		}

		void setReconnectEnabled(boolean status) {
			connectAction.setEnabled(status);
		}

		/**
		 * Synchronized because the communicator thread and the init caller both log.
		 */
		synchronized void log(String text) {
			logArea.append(text + "\n");
			LOGGER.info(text);
		}
	}

	class SunSpotCommunicator implements Runnable {
		private static final long RECONNECT_TIMEOUT = 1000;

		private final int port;
		private final String spotAddress;
		private int trys;

		public SunSpotCommunicator() {
			this.spotAddress = SunSpotSensorProxy.this.spotAddress;
			this.port = SunSpotSensorProxy.this.datagramPort;
			trys = 0;
		}

		public void run() {
			spotControlls.setReconnectEnabled(false);
			// Resetting the count gives every Reconnect a full retry budget.
			trys = 0;
			try {
				while (trys < unsuccessfullTry && sunSpotCommunicator == this) {
					try {
						if (!initBasestation()) {
							++trys;
							Thread.sleep(RECONNECT_TIMEOUT);
							continue;
						}
						run(openConnection());

					} catch (IOException ex) {
						// I/O and runtime failures count as tries but retry without the one-second
						// sleep.
						spotControlls
								.log("I/O Exception: \n" + ex.getMessage());
						++trys;
					} catch (RuntimeException ex) {
						spotControlls.log("Exception: \n" + ex.getMessage());
						++trys;
					}
				}
			} catch (InterruptedException e) {
				LOGGER.info("Interrupted");
			}

			spotControlls.log("Stop.");
			// Released again here so that init does not block forever when the communicator gives
			// up before any datagram arrives.
			sensorAvailableLatch.countDown();
			spotControlls.setReconnectEnabled(true);
		}

		protected RadiogramConnection openConnection() throws IOException {
			LOGGER.info("Listening for datagrams on port " + port);
			RadiogramConnection rcv = (RadiogramConnection) Connector
					.open("radiogram://:" + port);
			// The timeout makes receive throw TimeoutException instead of blocking, so the loop
			// can mark the sensor unavailable and recheck its stop conditions.
			rcv.setTimeout(datagramReceiveTimeout);
			return rcv;
		}

		protected void run(RadiogramConnection rcv) throws IOException {
			try {
				Datagram dg;
				// One datagram is allocated at full length and reset before each receive.
				dg = rcv.newDatagram(rcv.getMaximumLength());
				long lastReceivedTimeInMilis = System.currentTimeMillis();
				// stop() interrupts this thread and drops this communicator, which ends the loop (the
				// interrupt alone may be cleared on the way); the connection is closed in the finally
				// block.
				while (!Thread.currentThread().isInterrupted() && sunSpotCommunicator == SunSpotCommunicator.this) {
					try {
						dg.reset();
						LOGGER.trace("Receiving a datagram from SunSPOT...");
						rcv.receive(dg);
						if (process(dg)) {
							lastReceivedTimeInMilis = System
									.currentTimeMillis();
							setSensorAvailable(true);
						} else {
							// Datagrams from other addresses do not refresh the timestamp: with a
							// timeout of 2000 ms, a foreign datagram at 2500 ms after the last own
							// one marks the sensor unavailable.
							if ((System.currentTimeMillis() - lastReceivedTimeInMilis) > datagramReceiveTimeout) {
								setSensorAvailable(false);
							}
						}
					} catch (TimeoutException e) {
						// A receive timeout marks the sensor unavailable at once, without checking
						// the elapsed time.
						setSensorAvailable(false);

					}
				}
			} finally {
				rcv.close();
			}
		}

		/**
		 * Reads the three channel values from a datagram sent by the
		 * configured SPOT, if the sensor is initialized.
		 * 
		 * @return true if the datagram came from the configured SPOT
		 */
		protected boolean process(Datagram dg) throws IOException {
			LOGGER.trace("Processing a datagram from SunSPOT");
			// Datagrams from other senders are ignored without reading their payload.
			if (!spotAddress.equals(dg.getAddress())) {
				return false;
			}
			if (sensorInitialized) {
				// The sender must write exactly three doubles in X, Y, Z order; when not
				// initialized the payload is skipped but true is still returned, so availability
				// keeps being tracked.
				channelRawDataX = dg.readDouble();
				channelRawDataY = dg.readDouble();
				channelRawDataZ = dg.readDouble();
			}
			return true;
		}
	}

}
