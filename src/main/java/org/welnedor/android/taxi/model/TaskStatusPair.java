/*
 * Holds a task string and its Status together as one value.
 */
package org.welnedor.android.taxi.model;

public class TaskStatusPair {
	public String task;
	public Status status;
	
	public TaskStatusPair(String task, Status status) {
		this.task = task;
		this.status = status;
	}
}
