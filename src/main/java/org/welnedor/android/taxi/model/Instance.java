/*
 * Describes one app installation for the server: its id, app version, OS version, device model,
 * locale and push token, with the platform fixed to Android. equals compares every field except
 * platform, which holds the same constant in every object.
 */
package org.welnedor.android.taxi.model;

public class Instance {
    public String id;
    public final String platform = "Android";
    public int app_ver;
    public String os_ver;


    public String device_model;
    public String locale;
    public String push_token;
    public Instance(String id, int app_ver, String os_ver, String device_model, String locale, String push_token) {
        this.id = id;
        this.app_ver = app_ver;
        this.os_ver = os_ver;
        this.device_model = device_model;
        this.locale = locale;
        this.push_token = push_token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Instance instance = (Instance) o;

        if (app_ver != instance.app_ver) return false;
        if (id != null ? !id.equals(instance.id) : instance.id != null) return false;
        // os_ver, device_model and locale are compared without null checks, so a null in this
        // object's field throws NullPointerException, while id and push_token accept null on
        // either side.
        if (!os_ver.equals(instance.os_ver)) return false;
        if (!device_model.equals(instance.device_model)) return false;
        if (!locale.equals(instance.locale)) return false;
        return push_token != null ? push_token.equals(instance.push_token) : instance.push_token == null;

    }

    @Override
    public String toString() {
        return "Instance{" +
            "id='" + id + '\'' +
            ", platform='" + platform + '\'' +
            ", app_ver=" + app_ver +
            ", os_ver='" + os_ver + '\'' +
            ", device_model='" + device_model + '\'' +
            ", locale='" + locale + '\'' +
            ", push_token='" + push_token + '\'' +
            '}';
    }
}
