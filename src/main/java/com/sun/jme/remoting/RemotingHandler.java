package com.sun.jme.remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One end of a remoting connection. Both ends export objects (skeletons, by id) and call the
 * peer's objects (stubs), over one pair of streams.
 * <p>
 * Each message is one frame: byte type, int session id, int object id, int length, payload.
 * A command names the receiver's object and carries the method id and arguments; the response
 * carries the session id of its command. Values are big-endian; a String is its UTF-8 length
 * (-1 for null) and bytes. A message is built in a buffer of the calling thread and written
 * whole at its end; a response begun again replaces the unfinished one. Commands run on worker
 * threads, so a call may call back before it answers.
 */
public class RemotingHandler implements DataSend, DataRecv {
    /** Remoting protocol and generator version, exchanged by versionCheck. */
    public static final int PROTOCOL_VERSION = 1;

    private static final byte COMMAND = 1;
    private static final byte RESPONSE = 2;
    private static final byte LOOKUP = 3;
    private static final byte VERSION = 4;

    private final NamedObjectRegistry registry;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final AtomicInteger sessions = new AtomicInteger();
    private final Map<Integer, byte[]> responses = new HashMap<Integer, byte[]>();
    private final Map<Integer, ObjectSkeleton> skeletons = new HashMap<Integer, ObjectSkeleton>();
    private final Map<Object, Integer> exportedIds = new IdentityHashMap<Object, Integer>();
    private final Map<Integer, Object> stubs = new HashMap<Integer, Object>();
    private int nextObjectId;
    private volatile boolean closed;
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            // Not daemon threads: a thread a command starts (an application, say) keeps the VM
            // alive as it would on the dispatching thread.
            return new Thread(runnable, "Remoting command");
        }
    });

    /** The message the current thread reads, and the one it writes. */
    private final ThreadLocal<DataInputStream> reading = new ThreadLocal<DataInputStream>();
    private final ThreadLocal<Message> writing = new ThreadLocal<Message>();
    /** Set for a worker thread once it has answered its command. */
    private final ThreadLocal<boolean[]> answered = new ThreadLocal<boolean[]>();

    private static final class Message {
        final byte type;
        final int sessionId;
        final int objectId;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Message(byte type, int sessionId, int objectId) {
            this.type = type;
            this.sessionId = sessionId;
            this.objectId = objectId;
        }
    }

    private RemotingHandler(NamedObjectRegistry registry, InputStream in, OutputStream out) {
        this.registry = registry;
        this.input = new DataInputStream(in);
        this.output = new DataOutputStream(out);
    }

    public static RemotingHandler createInstance(NamedObjectRegistry registry, InputStream in,
            OutputStream out) throws IOException {
        return new RemotingHandler(registry, in, out);
    }

    /**
     * Reads the peer's messages until the connection closes or the loop is stopped; then every
     * caller still waiting for a response gets a CommException.
     */
    public void executeDispatchingLoop() {
        try {
            while (!closed) {
                final byte type = input.readByte();
                final int sessionId = input.readInt();
                final int objectId = input.readInt();
                final byte[] payload = new byte[input.readInt()];
                input.readFully(payload);
                if (type == RESPONSE) {
                    synchronized (responses) {
                        responses.put(sessionId, payload);
                        responses.notifyAll();
                    }
                } else {
                    try {
                        workers.execute(new Runnable() {
                            public void run() {
                                serve(type, sessionId, objectId, payload);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        // the loop is stopped
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // the connection is closed
        } finally {
            stopDispatchingLoop();
        }
    }

    /**
     * Returns at once; callers waiting for a response get a CommException.
     */
    public void stopDispatchingLoop() {
        closed = true;
        workers.shutdown();
        synchronized (responses) {
            responses.notifyAll();
        }
    }

    private void serve(byte type, int sessionId, int objectId, byte[] payload) {
        reading.set(new DataInputStream(new ByteArrayInputStream(payload)));
        answered.set(new boolean[1]);
        try {
            if (type == COMMAND) {
                ObjectSkeleton skeleton;
                synchronized (skeletons) {
                    skeleton = skeletons.get(objectId);
                }
                if (skeleton == null) {
                    throw new CommException("No object " + objectId);
                }
                skeleton.processNextCommand(sessionId);
                if (!answered.get()[0]) {
                    throw new CommException("Unknown command for object " + objectId);
                }
            } else if (type == LOOKUP) {
                String name = recvString();
                Object object = registry.getRemotableObject(name);
                Class remoteInterface = registry.getRemotableInterface(name);
                beginSendResponse(sessionId);
                sendBoolean(object != null);
                if (object != null) {
                    sendInt(getOrRegisterObjectSkeleton(object, skeletonClass(remoteInterface)));
                    sendString(remoteInterface.getName());
                }
                endSendResponse(sessionId);
            } else if (type == VERSION) {
                beginSendResponse(sessionId);
                sendInt(PROTOCOL_VERSION);
                endSendResponse(sessionId);
            }
        } catch (Exception e) {
            if (!answered.get()[0] && !closed) {
                try {
                    beginSendResponse(sessionId);
                    sendInt(e instanceof CommException ? 1 : 2);
                    sendString(e.getClass().getName());
                    sendString(e.getMessage());
                    sendBoolean(false);
                    endSendResponse(sessionId);
                } catch (CommException failed) {
                    // the connection is gone
                }
            }
        } finally {
            reading.remove();
            answered.remove();
        }
    }

    /**
     * The peer's object of that name, as a stub of its interface (or of the one registered for
     * the name here).
     *
     * @throws CommException when the peer has no such object
     */
    public Object getRemoteObject(String name) throws CommException {
        Object object = getRemoteObjectReference(name);
        if (object == null) {
            throw new CommException("No remote object " + name);
        }
        return object;
    }

    /**
     * @return the peer's object of that name, or null when it has none
     */
    public Object getRemoteObjectReference(String name) throws CommException {
        int sessionId = beginSend(LOOKUP, 0);
        sendString(name);
        endSendCommand(sessionId);
        beginRecvResponse(sessionId);
        try {
            DataInputStream response = in();
            response.mark(4);
            if (!recvBoolean()) {
                if (response.available() == 0) {
                    return null;
                }
                response.reset();
                recvInt();
                String errorClass = recvString();
                throw new CommException("Lookup of " + name + " failed: " + errorClass + ": " + recvString());
            }
            int objectId = recvInt();
            String interfaceName = recvString();
            Class stubClass = registry.getObjectStubClass(name);
            if (stubClass == null) {
                stubClass = Class.forName(interfaceName);
            }
            return getOrRegisterObjectStub(objectId, stubClass);
        } catch (ClassNotFoundException e) {
            throw new CommException("Unknown remote interface of " + name, e);
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        } finally {
            endRecvResponse(sessionId);
        }
    }

    /**
     * Compares the remoting protocol versions of both ends.
     */
    public void versionCheck() throws CommException {
        int sessionId = beginSend(VERSION, 0);
        endSendCommand(sessionId);
        beginRecvResponse(sessionId);
        int version = recvInt();
        endRecvResponse(sessionId);
        if (version != PROTOCOL_VERSION) {
            throw new CommException("Remoting version " + version + ", expected " + PROTOCOL_VERSION);
        }
    }

    /**
     * Exports the object (once; the same object keeps its id) through a skeleton of the class,
     * or of the class derived from the interface given.
     *
     * @return its id, -1 for null
     */
    public int getOrRegisterObjectSkeleton(Object object, Class skeletonClass) throws CommException {
        if (object == null) {
            return -1;
        }
        synchronized (skeletons) {
            Integer id = exportedIds.get(object);
            if (id != null) {
                return id;
            }
            try {
                BasicObjectSkeleton skeleton = (BasicObjectSkeleton) skeletonClass(skeletonClass).getConstructor().newInstance();
                int objectId = nextObjectId++;
                skeleton.init(this, objectId, object);
                skeletons.put(objectId, skeleton);
                exportedIds.put(object, objectId);
                return objectId;
            } catch (ReflectiveOperationException e) {
                throw new CommException("Cannot export " + object, e);
            }
        }
    }

    /**
     * The stub of the peer's object with that id (the same for the same id), null for -1.
     */
    public Object getOrRegisterObjectStub(int objectId, Class stubClass) throws CommException {
        if (objectId == -1) {
            return null;
        }
        synchronized (stubs) {
            Object stub = stubs.get(objectId);
            if (stub == null) {
                try {
                    BasicObjectStub basicStub = (BasicObjectStub) stubClass(stubClass).getConstructor().newInstance();
                    basicStub.init(this, objectId);
                    stub = basicStub;
                    stubs.put(objectId, stub);
                } catch (ReflectiveOperationException e) {
                    throw new CommException("Cannot make a stub of " + stubClass, e);
                }
            }
            return stub;
        }
    }

    /** An interface X of package p has its skeleton p.skeletons.XSkeleton. */
    private static Class skeletonClass(Class clazz) throws CommException {
        return clazz.isInterface() ? derived(clazz, "skeletons", "Skeleton") : clazz;
    }

    /** An interface X of package p has its stub p.stubs.XStub. */
    private static Class stubClass(Class clazz) throws CommException {
        return clazz.isInterface() ? derived(clazz, "stubs", "Stub") : clazz;
    }

    private static Class derived(Class remoteInterface, String subpackage, String suffix) throws CommException {
        String name = remoteInterface.getPackage().getName() + "." + subpackage + "."
                + remoteInterface.getSimpleName() + suffix;
        try {
            return Class.forName(name, true, remoteInterface.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new CommException("No class " + name, e);
        }
    }

    // Messages

    private int beginSend(byte type, int objectId) {
        int sessionId = sessions.incrementAndGet();
        writing.set(new Message(type, sessionId, objectId));
        return sessionId;
    }

    private void endSend() throws CommException {
        Message message = writing.get();
        writing.remove();
        if (closed) {
            throw new CommException("Connection closed");
        }
        try {
            synchronized (output) {
                output.writeByte(message.type);
                output.writeInt(message.sessionId);
                output.writeInt(message.objectId);
                output.writeInt(message.bytes.size());
                message.bytes.writeTo(output);
                output.flush();
            }
        } catch (IOException e) {
            throw new CommException("Connection failed", e);
        }
    }

    /**
     * Starts a command to the peer's object; returns its session id.
     */
    public int beginSendCommand(int objectId) throws CommException {
        return beginSend(COMMAND, objectId);
    }

    public void endSendCommand(int sessionId) throws CommException {
        endSend();
    }

    /**
     * Starts the response of the session; an unfinished one of this thread is discarded.
     */
    public void beginSendResponse(int sessionId) throws CommException {
        writing.set(new Message(RESPONSE, sessionId, 0));
    }

    public void endSendResponse(int sessionId) throws CommException {
        endSend();
        if (answered.get() != null) {
            answered.get()[0] = true;
        }
    }

    /**
     * The command of the session is the one the current worker thread serves.
     */
    public void beginRecvCommand(int sessionId) throws CommException {
    }

    public void endRecvCommand(int sessionId) throws CommException {
    }

    /**
     * Waits for the response of the session.
     */
    public void beginRecvResponse(int sessionId) throws CommException {
        byte[] payload;
        synchronized (responses) {
            while ((payload = responses.remove(sessionId)) == null) {
                if (closed) {
                    throw new CommException("Connection closed");
                }
                try {
                    responses.wait();
                } catch (InterruptedException e) {
                    throw new CommException("Interrupted", e);
                }
            }
        }
        reading.set(new DataInputStream(new ByteArrayInputStream(payload)));
    }

    public void endRecvResponse(int sessionId) throws CommException {
        reading.remove();
    }

    // Values

    private DataOutputStream out() throws CommException {
        Message message = writing.get();
        if (message == null) {
            throw new CommException("No message begun");
        }
        return message.data;
    }

    private DataInputStream in() throws CommException {
        DataInputStream in = reading.get();
        if (in == null) {
            throw new CommException("No message to read");
        }
        return in;
    }

    public void sendInt(int value) throws CommException {
        try {
            out().writeInt(value);
        } catch (IOException e) {
            throw new CommException("Cannot write", e);
        }
    }

    public void sendLong(long value) throws CommException {
        try {
            out().writeLong(value);
        } catch (IOException e) {
            throw new CommException("Cannot write", e);
        }
    }

    public void sendBoolean(boolean value) throws CommException {
        try {
            out().writeBoolean(value);
        } catch (IOException e) {
            throw new CommException("Cannot write", e);
        }
    }

    public void sendByte(byte value) throws CommException {
        try {
            out().writeByte(value);
        } catch (IOException e) {
            throw new CommException("Cannot write", e);
        }
    }

    public void sendString(String value) throws CommException {
        try {
            if (value == null) {
                out().writeInt(-1);
            } else {
                byte[] bytes = value.getBytes("UTF-8");
                out().writeInt(bytes.length);
                out().write(bytes);
            }
        } catch (IOException e) {
            throw new CommException("Cannot write", e);
        }
    }

    public int recvInt() throws CommException {
        try {
            return in().readInt();
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        }
    }

    public long recvLong() throws CommException {
        try {
            return in().readLong();
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        }
    }

    public boolean recvBoolean() throws CommException {
        try {
            return in().readBoolean();
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        }
    }

    public byte recvByte() throws CommException {
        try {
            return in().readByte();
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        }
    }

    public String recvString() throws CommException {
        try {
            int length = in().readInt();
            if (length == -1) {
                return null;
            }
            byte[] bytes = new byte[length];
            in().readFully(bytes);
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            throw new CommException("Message too short", e);
        }
    }
}
