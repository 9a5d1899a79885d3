/*
 * Builds ProcessInfo records about the app's processes for crash reports. getSameUidProcesses asks
 * ActivityManager for the running processes and keeps those with the app's uid. It marks as
 * default the one whose name equals the application's processName. getCurrentProcess searches that
 * list for the current pid; if the pid is absent, it builds a record from the platform process
 * name with importance 0 and no default flag. The class holds no state and is reached through
 * INSTANCE.
 */
package app.crashreport;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import app.check.Checks;
import app.collections.Lists;
import app.report.ReportFiles.Session.Application.Execution.ProcessInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ProcessInfoProvider {
  public static final ProcessInfoProvider INSTANCE = new ProcessInfoProvider();

  private ProcessInfoProvider() {}

  /**
   * Uses the newest API available: Process.myProcessName on API 33 and up, then
   * Application.getProcessName on 28 and up. Otherwise it returns an empty string, and a null from
   * the API 28 call also falls through to it.
   */
  private final String getProcessName() {
    if (Build.VERSION.SDK_INT >= 33) {
        return Process.myProcessName();
    }
    if (Build.VERSION.SDK_INT >= 28) {
        java.lang.String current_process;
      if ((current_process = Application.getProcessName()) != null) {
        return current_process;
      }
    }
    return "";
  }

  /**
   * Shorthand for createProcessInfo with isDefaultProcess false.
   */
  public final ProcessInfo create(String processName, int pid, int importance) {

    return createProcessInfo(processName, pid, importance, false);
  }

  public final ProcessInfo createProcessInfo(
      String processName,
      int pid,
      int importance,
      boolean isDefaultProcess) {

    ProcessInfo processInfo = ProcessInfo.builder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setDefaultProcess(isDefaultProcess)
        .build();

    return processInfo;
  }


  public final List<ProcessInfo> getSameUidProcesses(Context context) {
      List<RunningAppProcessInfo> is_empty;
      int selfUid  = context.getApplicationInfo().uid;
     String selfProcessName = context.getApplicationInfo().processName;
      Object systemService = context.getSystemService("activity");
      // A missing or unexpected service gives null, which the steps below turn into an empty
      // result instead of an exception.
      ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
    if (activityManager != null) {
      is_empty = activityManager.getRunningAppProcesses();
    } else {
      is_empty = null;
    }
    List<RunningAppProcessInfo> runningAppProcess = is_empty;


    List<RunningAppProcessInfo> filterNotNull;
    if (runningAppProcess == null) {
      filterNotNull = Lists.emptyList();
    } else {
      filterNotNull = runningAppProcess;
    }

    // Null entries are dropped before the uid test reads their fields.
    Iterable<RunningAppProcessInfo> filterNotNull2 = Lists.filterNotNull(filterNotNull);
    Collection<RunningAppProcessInfo> destination = new ArrayList<>();
    for (RunningAppProcessInfo runningAppProcessInfo : filterNotNull2) {
        if (runningAppProcessInfo.uid == selfUid) {
            destination.add(runningAppProcessInfo);
        }
      }

      List<RunningAppProcessInfo> filterForUid = (List<RunningAppProcessInfo>) destination;
      Iterable<RunningAppProcessInfo> iterable = filterForUid;
      // The initial capacity comes from Lists.sizeOrDefault with 10 as its default; it only
      // affects allocation, not contents.
      Collection<ProcessInfo> createList = new ArrayList<>(Lists.sizeOrDefault(iterable, 10));
      for (RunningAppProcessInfo proc: filterForUid) {
          // A process is default only if its name equals the application's processName; for
          // example, "main:sync" differs from "main" and gets false.
          ProcessInfo.Builder builder = ProcessInfo.builder()
              .setProcessName(proc.processName)
              .setPid(proc.pid)
              .setImportance(proc.importance)
                  .setDefaultProcess(Checks.areEqual(proc.processName, selfProcessName))
                  ;
          ProcessInfo processInfo = builder.build();
        createList.add(processInfo);
      }
      return (List<ProcessInfo>) createList;
    }


  public final ProcessInfo getCurrentProcess(Context context) {
      int selfPid = Process.myPid();
    Iterator<ProcessInfo> infoIterator = getSameUidProcesses(context).iterator();
      ProcessInfo selfProcess;
    while (true) {
      if (!infoIterator.hasNext()) {
        selfProcess = null;
        break;
      }
        ProcessInfo processInfo = infoIterator.next();
      if (processInfo.getPid() == selfPid) {
        selfProcess = processInfo;
        break;
      }
    }
    // Reached when no same-uid entry has this pid, for example when ActivityManager gave no list.
    if (selfProcess == null) {
      selfProcess =
          createProcessInfo(getProcessName(), selfPid, 0, false);
    }
    return selfProcess;
}
}
