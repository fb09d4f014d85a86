/*
 * Starts the app's services. On API 21 and later a service class is started by scheduling a
 * JobScheduler job for it; below that, by a plain startService call. The audio service is always
 * started directly from the caller's intent.
 */
package com.lorderel.app.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorderel.app.ABAutoService;
import com.lorderel.app.ABDownloadService;

class ServiceUtil
{
	public static void startAudioService(Context context, Intent intent)
	{
		// A scheduled job carries no intent, so the given one is started as it is.
		context.startService(intent);
	}

	public static void startAutoService(Context context)
	{
		startService(context, ABAutoService.class);
	}

	public static void startDownloaderService(Context context)
	{
		startService(context, ABDownloadService.class);
	}

	public static void startService(Context context, Class<?> service)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// The job id is the hash code of the class name, so each service always gets the same
			// id and a second schedule replaces its pending job. The job needs some network
			// connection before it runs.
			JobInfo.Builder builder = new JobInfo.Builder(service.getName().hashCode(), new ComponentName(context, service)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			jobScheduler.schedule(builder.build());
		}
		else
		{
			Intent intent = new Intent(context, service);
			context.startService(intent);
		}
	}

}
