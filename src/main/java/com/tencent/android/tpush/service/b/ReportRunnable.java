/*
 * Runnable that, when run, chooses a branch from the report type fixed at construction and calls a
 * static accessor on a, passing the stored manager and context.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

class ReportRunnable
  implements Runnable
{
  final a manager;
  Context context;
  int reportType;
  
  public ReportRunnable(a manager, Context context, int reportType)
  {
    this.manager = manager;
    this.context = context;
    this.reportType = reportType;
  }
  
  public void run()
  {
    // Type 1 passes null and type 2 passes -1L as the last argument; any other value hands an
    // "unknown report type" string to a.a.h and returns.
    switch (this.reportType)
    {
    default: 
      com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
      return;
    case 1: 
      a.access$2500(this.manager, this.context, null);
      return;
    case 2: 
      a.access$2600(this.manager, this.context, -1L);
      return;
    }
  }
}
