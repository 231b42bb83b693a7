/*
 * Schedules a daily periodic job that, when it runs, starts WakeUpServices with the dbmaintain
 * action. scheduleAJob registers the job under the caller's id and requires any network
 * connection. onStartJob hands the work to that service and reports the job finished at once.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedule extends JobService {

    private final String TAG = JobSchedule.class.getCanonicalName();


    public static void scheduleAJob(int job_id,Context mContext){

        ComponentName serviceComponent = new ComponentName(mContext, JobSchedule.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Scheduling again with the same job_id replaces the earlier job instead of adding a
            // second one.
            JobInfo.Builder builder = new JobInfo.Builder(job_id, serviceComponent);

            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // require any network
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between runs.
            builder.setPeriodic(24 * 60 * 60 * 1000);
            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler !=null){
                jobScheduler.schedule(builder.build());
            }

            Log.d("JobSchedule", "scheduleAJob");
        }

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Log.d(TAG, "onStartJob");
        Intent intent = new Intent(this, WakeUpServices.class);
        intent.setAction("com.mimenia.mbuzzzglobal.service.action.dbmaintain");
        startService(intent);
        // The work is handed to WakeUpServices, so the job itself is done.
        return false;

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, " onStopJob");
        // Returning true asks the scheduler to run the job again if it is stopped before it
        // finishes.
        return true;
    }
}
