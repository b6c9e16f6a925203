/*
 * Pairs a fragment class with its arguments for one pager tab.
 */
package com.velrino.CloudConnector;

import android.os.Bundle;

final class TabInfo
{
  final Class clazz;
  final Bundle args;

  TabInfo(Class clss, Bundle bundle)
  {
    clazz = clss;
    args = bundle;
  }
}
