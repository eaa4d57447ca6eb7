/*
 * Wraps a JSON object that describes a change in a task's state. It is either handed in whole or
 * built from a task id, type and time as {"type", "task": {"id"}, "time"}. The isSpeedy type
 * checks compare "type" with the constants, isSpeedyCancel reads a boolean "cancel", and isArrived
 * and isCancel read "status".
 */
package org.welnedor.android.taxi.event;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatusChangeEvent {
    public final static String SPEEDY_FCFW_ACCEPTED = "SPEEDY_FCFW_ACCEPTED";
    public final static String SPEEDY_USER_PICK_APPLY = "SPEEDY_USER_PICK_APPLY";
    public final static String SPEEDY_NEW = "SPEEDY_NEW";
    public final static String SPEEDY_APPLY_SUCCESS = "SPEEDY_APPLY_SUCCESS";
    public final static String SPEEDY_APPLY_FAIL = "SPEEDY_APPLY_FAIL";

    JSONObject data;
    public TaskStatusChangeEvent(JSONObject data) {
        this.data = data;
    }

    public TaskStatusChangeEvent(String taskId, String type, long time) {
        try {
            // putOpt skips null values, so a null taskId or type leaves that key out. getTaskId
            // then returns an empty string, and every type check returns false.
            this.data = new JSONObject()
                    .putOpt("type", type)
                    .putOpt("task", new JSONObject().putOpt("id", taskId))
                    .putOpt("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        try {
            // toString(2) pretty-prints the JSON with two-space indentation.
            return "TaskStatusChangeEvent{" +
                    "data=" + data.toString(2) +
                    '}';
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public long getTime() {
        return data.optLong("time");
    }

    public int getId() {
        // The narrowing cast keeps only the low 32 bits of the time, so values above
        // Integer.MAX_VALUE wrap. For example, 4294967297 gives 1.
        return (int) getTime();
    }

    public String getTaskId() {
        // Throws NullPointerException when data has no "task" object, because optJSONObject then
        // returns null.
        return data.optJSONObject("task").optString("id");
    }

    private String getType() {
        return data.optString("type");
    }

    /**
     * The built form never has a "status" key, so isArrived and isCancel are false unless the data
     * came through the first constructor.
     */
    private String getStatus() {
        return data.optString("status");
    }

    public boolean isSpeedyFCFWAccepted() {
        return getType().equals(SPEEDY_FCFW_ACCEPTED);
    }

    public boolean isSpeedyUserPickApply() {
        return getType().equals(SPEEDY_USER_PICK_APPLY);
    }

    public boolean isSpeedyNew() {
        return getType().equals(SPEEDY_NEW);
    }

    public boolean isSpeedyApplySuccess() {
        return getType().equals(SPEEDY_APPLY_SUCCESS);
    }

    public boolean isSpeedyApplyFail() {
        return getType().equals(SPEEDY_APPLY_FAIL);
    }

    public boolean isSpeedyCancel() {
        return data.optBoolean("cancel");
    }

    public boolean isArrived() {
        return getStatus().equals("arrived");
    }

    public boolean isCancel() {
        return getStatus().equals("cancel");
    }
}
