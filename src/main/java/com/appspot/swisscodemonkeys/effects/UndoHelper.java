/*
 * Linear undo/redo history. commandIndex points at the last executed command, and is -1 when none
 * has run. Running a new command after undos discards the redo tail. For example, with [A,B,C] and
 * index 0, run(D) makes index 1 and the list [A,D].
 */
package com.appspot.swisscodemonkeys.effects;

import java.util.ArrayList;
import java.util.List;

public class UndoHelper {

	private int commandIndex;
	private List<Command> commands = new ArrayList<Command>();
	
	public UndoHelper() {
		commandIndex = -1;
	}
	
	public interface Command {
		public void run();
		public void undo();
	}
	
	public void run(Command cmd) {
		commandIndex++;
		if (commandIndex == commands.size()) {
			commands.add(cmd);
		} else{
			commands.set(commandIndex, cmd);
			
			// Trim trailing, if any
			if(commandIndex+1 < commands.size()) {
				commands.subList(commandIndex+1, commands.size()).clear();
			}
		}
		cmd.run();
	}
	
	public void undo() {

		if (hasUndo()) {
			// Undo the current command first, then step back, so redo re-runs that same command.
			commands.get(commandIndex).undo();
			commandIndex--;
		}
	}
	

	public void redo() {
		if (hasRedo()) {
			commandIndex++;
			commands.get(commandIndex).run();
		}
	}
	
	public boolean hasUndo() {
		return commandIndex >= 0;
	}

	public boolean hasRedo() {
		return commandIndex+1 < commands.size();
	}
}
