/*
 * Loads a line-based script of NFC tag definitions and actions, then plays the actions on a
 * background thread. execute() first parses the whole file on the caller's thread: TAG lines build
 * NfcTag objects at once into tagsTable, and the other commands are queued in actions as Action
 * objects. The worker thread then runs the queue in order and reports through TagListener.
 * ActionListener.stop() fires once play ends, whether it finishes, is interrupted by stop() or
 * fails to parse. The script's parsed state is not reset, so each instance is meant to be executed
 * once.
 */
package com.sun.jme.toolkit.jsr257.script;

import com.sun.jme.toolkit.jsr257.NfcTag;
import com.sun.jme.toolkit.jsr257.XmlParser;
import com.sun.kvem.util.ToolkitResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class ContactlessScript {
	private boolean stop;
	/**
	 * Static, so ids keep counting across every script in the JVM: the first TAG gets 2048, the
	 * next 2049, and so on.
	 */
	public static int tagId = 2048;
	
	private File file;
	
	private List<Action> actions = new LinkedList<Action>();
	
	/**
	 * Maps a script's tag name to its tag; a second TAG with the same name replaces the entry, but
	 * actions queued earlier keep the old tag object.
	 */
	private Hashtable<String, NfcTag> tagsTable = new Hashtable<String, NfcTag>();
	private TagListener tagListener;
	private ActionListener actionListener;
	
	private Thread thread;
	
	ContactlessScript(File file, TagListener tagListener, ActionListener actionListener) {
		this.file = file;
		this.tagListener = tagListener;
		this.actionListener = actionListener;
	}
	
	public Collection<NfcTag> getTags() {
		// Hashtable.values() is a live view, so tags added by a later parse show up in a
		// collection returned earlier.
		return tagsTable.values();
	}
	
	/**
	 * Parses script
	 * 
	 * @throws Exception if problem arises during parsing
	 */
	private void parse() throws Exception {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			int index = 0;
			while ((line = reader.readLine()) != null) {
				// Lines are numbered from 1 so that ScriptException messages match the line the
				// user sees in an editor.
				parse(line.trim(), ++index);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Expects an already trimmed line. It reads at most three tokens, the command plus up to two
	 * arguments, and ignores any further tokens, so "attach t1 extra" still counts as one
	 * argument. TAG runs at once, while PRINT, ATTACH and DETACH only queue an action for a tag
	 * already defined on an earlier line.
	 */
	private void parse(String line, int lineNumber) throws Exception {
		if (line.trim().length() == 0) {
			return;
		}
		
		if (line.startsWith("#")) {
			// it's a comment
			return;
		}
		
		StringTokenizer tokenizer = new StringTokenizer(line);
		int argsCount = 0;
		String action = null;
		String arg1 = null;
		String arg2 = null;
		
		if (tokenizer.hasMoreElements()) {
			action = tokenizer.nextToken();
		}
		if (tokenizer.hasMoreElements()) {
			arg1 = tokenizer.nextToken();
			argsCount++;
		}
		if (tokenizer.hasMoreElements()) {
			arg2 = tokenizer.nextToken();
			argsCount++;
		}
		
		if (action == null) {// this does not happened as it has been tested above
			throw new ScriptException("Action is not defined '" + line + "'", lineNumber);
		}
		// Command words match case-insensitively through ActionType.equals(String), so "tag",
		// "Tag" and "TAG" are all accepted.
		if (ActionType.TAG.equals(action)) {
			if (argsCount != 2) {
				throw new ScriptArgumentsNumberException(ActionType.TAG, argsCount, 2, lineNumber);
			}
			// A relative path resolves against the JVM working directory, not against the script
			// file's folder.
			File file = new File(arg2);
			if (!file.exists()) {
				throw new ScriptException("File '" + arg2 + "' does not exist", lineNumber);
			}
			XmlParser parser = new XmlParser(new FileInputStream(file));
			// The tag is built and announced during parsing, so its definition message is printed
			// before any action runs, even if a later line fails.
			NfcTag tag = NfcTag.createInstance(tagId++, arg1, parser);
			tagListener.print(ToolkitResources.format("CONTACTLESS.TAG.DEFINE", tag.getTitle()));
			tagsTable.put(arg1, tag);
		} else if (ActionType.PRINT.equals(action)) {
			if (argsCount != 1) {
				throw new ScriptArgumentsNumberException(ActionType.PRINT, argsCount, 1, lineNumber);
			}
			NfcTag tag = tagsTable.get(arg1);
			if (tag == null) {
				throw new ScriptException("Tag '" + arg1 + "' is not defined.", lineNumber);
			}
			actions.add(new Print(tag));
		} else if (ActionType.WAIT.equals(action)) {
			if (argsCount != 1) {
				throw new ScriptArgumentsNumberException(ActionType.WAIT, argsCount, 1, lineNumber);
			}
			NfcTag tag = tagsTable.get(arg1);
			try {
				// The single argument is the delay in milliseconds, for example "wait 500" sleeps
				// half a second; a non-numeric value such as "wait abc" is reported as a script
				// error.
				long ms = Long.parseLong(arg1);
				actions.add(new Wait(ms));
			} catch (NumberFormatException e) {
				throw new ScriptException("Unable to parse '" + arg1 + "' to long.", lineNumber);
			}
		} else if (ActionType.ATTACH.equals(action)) {
			if (argsCount != 1) {
				throw new ScriptArgumentsNumberException(ActionType.ATTACH, argsCount, 1, lineNumber);
			}
			NfcTag tag = tagsTable.get(arg1);
			if (tag == null) {
				throw new ScriptException("Tag '" + arg1 + "' is not defined.", lineNumber);
			}
			actions.add(new Attach(tag, true));
		} else if (ActionType.DETACH.equals(action)) {
			if (argsCount != 1) {
				throw new ScriptArgumentsNumberException(ActionType.DETACH, argsCount, 1, lineNumber);
			}
			NfcTag tag = tagsTable.get(arg1);
			if (tag == null) {
				throw new ScriptException("Tag '" + arg1 + "' is not defined.", lineNumber);
			}
			actions.add(new Attach(tag, false));
		} else {
			throw new ScriptException("Unknown action: " + action, lineNumber);
		}
	}

	/**
	 * Parsing happens before the thread exists. Any Throwable from it, whether an unknown command,
	 * a missing file or a bad count, is printed and ends in actionListener.stop(), so no action
	 * runs unless the whole file parsed.
	 */
	public void execute() {
		try {
			parse();
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						for (Iterator i = actions.iterator(); i.hasNext();) {
							Action action = (Action) i.next();
							// Only Wait can throw InterruptedException. An interrupt during Print
							// or Attach leaves the flag set, so the next Wait's sleep throws at
							// once; if no Wait remains, the script runs to the end and reports
							// finished.
							action.execute();
						}
						tagListener.print(ToolkitResources.getString("CONTACTLESS.SCRIPT.FINISHED"));
					} catch (InterruptedException e) {
						tagListener.print(ToolkitResources.getString("CONTACTLESS.SCRIPT.INTERRUPTED"));
					} finally {
						// Runs on the worker thread on both the normal and the interrupted path,
						// so the listener learns that play has ended either way.
						actionListener.stop();
					}
				}
			});
			thread.start();
		} catch (Throwable e) { 
			tagListener.print(
				ToolkitResources.format("CONTACTLESS.SCRIPT.ERROR", e.getMessage()));
			actionListener.stop();
			e.printStackTrace();
		}
	}

	/**
	 * Stops executing script
	 */
	public void stop() {
		// Clearing the field makes a second call a no-op; the worker ends at its next sleep, not
		// immediately.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
	
	/*
	 * Inner classes
	 */
	
	//-------------------------------------------------------------------
	//
	//                  Exceptions
	//
	//-------------------------------------------------------------------
	class ScriptException extends Exception {
		public ScriptException(String message, int lineNumber) {
			super("line " + lineNumber + ": " + message);
		}
	}
	
	class ScriptArgumentsNumberException extends ScriptException {
		public ScriptArgumentsNumberException(ActionType action, int actualArgsNumber, int expectedArgsNumber, int lineNumber) {
			super(action.name() + " action requires " + expectedArgsNumber + " argument instead of " + actualArgsNumber, lineNumber);
		}
	}
	
	//-------------------------------------------------------------------
	//
	//                  Action types
	//
	//-------------------------------------------------------------------
	enum ActionType {
		TAG, ATTACH, DETACH, WAIT, PRINT;
		
		public boolean equals(String string) {
			// Upper-cases the argument, not the constant, so "detach" equals DETACH; a null
			// argument would throw.
			return name().equals(string.toUpperCase());
		}
	}
	
	//-------------------------------------------------------------------
	//
	//                  Action default class
	//
	//-------------------------------------------------------------------
	interface Action {
		void execute() throws InterruptedException;
	}
	
	//-------------------------------------------------------------------
	//
	//                  Action: attach NFC tag
	//
	//-------------------------------------------------------------------
	class Attach implements Action {
		boolean available;
		NfcTag tag;
		
		Attach(NfcTag tag, boolean available) {
			this.available = available;
			this.tag = tag;
		}
		
		public void execute() {
			if (available) {
				// Attaching sets the flag and also hands the tag to the listener, while detaching
				// below only clears the flag and does not call the listener.
				tagListener.print(ToolkitResources.format("CONTACTLESS.TAG.ATTACHED", tag.getTitle()));
				tag.setAttached(true);
				tagListener.attach(tag);
			} else {
				tagListener.print(ToolkitResources.format("CONTACTLESS.TAG.DETACHED", tag.getTitle()));
				tag.setAttached(false);
			}
		}
	}

	//-------------------------------------------------------------------
	//
	//                  Action: print NFC tag
	//
	//-------------------------------------------------------------------
	class Print implements Action {
		NfcTag tag;
		
		Print(NfcTag tag) {
			this.tag = tag;
		}
		
		public void execute() {
			tagListener.print(ToolkitResources.format("CONTACTLESS.TAG.PRINT", tag.getTitle()));
			tagListener.print(tag.toString());
		}
	}
	
	//-------------------------------------------------------------------
	//
	//                  Action: wait
	//
	//-------------------------------------------------------------------
	class Wait implements Action {
		long ms;

		Wait(long ms) {
			this.ms = ms;
		}

		public void execute() throws InterruptedException {
			// Announces the delay first, so the message appears before the pause rather than after
			// it.
			tagListener.print(ToolkitResources.format("CONTACTLESS.TAG.WAIT", ms));
			Thread.sleep(ms);
		}
	}
	
	//-------------------------------------------------------------------
	//
	//                  Contactless tag listener
	//
	//-------------------------------------------------------------------
	public interface TagListener {
		void print(String text);
		void attach(NfcTag tag);
	}
	
	//-------------------------------------------------------------------
	//
	//                  Contactless action listener
	//
	//-------------------------------------------------------------------
	public interface ActionListener {
		void stop();
	}
}
