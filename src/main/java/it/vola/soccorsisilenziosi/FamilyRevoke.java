/*
 * Finishes a pending pairing revoke in the background by sending the pairing stored under "revoke"
 * to the server as a "stop" call, clearing the key only once the reply has ok set. schedule queues
 * a persisted job that needs any network. onStartJob runs finishPending on a worker thread and
 * asks for a retry whenever the call did not complete.
 */
package it.vola.soccorsisilenziosi;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public final class FamilyRevoke extends JobService {
    static final int JOB = 8295;

    static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, FamilyRevoke.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * True means nothing is left to do, false means retry. If "revoke" changed while the stop call
     * ran, the newer value is left in place and true is still returned, because the call was made
     * for the old pairing.
     */
    static synchronized boolean finishPending(Context context) throws Exception {
        SharedPreferences state = FamilyLocationService.state(context);
        String pairing = state.getString("revoke", "");
        if (pairing.isEmpty()) return true;
        if (!FamilyApi.rpc(context, "stop", FamilyApi.args("pairing", pairing))
                .optBoolean("ok")) return false;
        return !pairing.equals(state.getString("revoke", ""))
                || state.edit().remove("revoke").commit();
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            boolean complete = false;
            try { complete = finishPending(FamilyRevoke.this); }
            catch (Exception ignored) { }
            // An exception leaves complete false, so jobFinished asks the scheduler to reschedule.
            jobFinished(parameters, !complete);
        }, "family-revoke").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
