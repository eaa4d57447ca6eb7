// The host's part (Robolectric records jobs but runs none): work enqueued for a JobIntentService runs as on a device:
// the service is created on the main thread, the work's intent handled on a worker thread, then the service destroyed.
package org.welnedor.stub.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static ExecutorService worker;
    private static Object device;

    /** Each test is a new device: work still blocked from the last one (e.g. waiting on its looper) is stopped. */
    private static synchronized ExecutorService worker() {
        if (worker == null || device != RuntimeEnvironment.getApplication()) {
            if (worker != null) worker.shutdownNow();
            worker = Executors.newSingleThreadExecutor();
            device = RuntimeEnvironment.getApplication();
        }
        return worker;
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        Handler main = new Handler(Looper.getMainLooper());
        // Runs the work as soon as the main looper idles, ignoring the JobInfo's constraints,
        // which the real JobScheduler waits on before it starts a job.
        main.post(() -> {
            ServiceController<? extends Service> c;
            try {
                c = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service service = c.create().get();
            if (!(service instanceof JobIntentService)) return;
            worker().execute(() -> {
                try {
                    // Calls onHandleWork directly, whereas on a device the bound service's job
                    // engine dequeues the work and hands it over.
                    Method handle = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, work.getIntent());
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                } finally {
                    main.post(() -> { c.destroy(); cancel(job.getId()); });
                }
            });
        });
        return result;
    }
}
