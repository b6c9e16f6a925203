/*
 * Refreshes the fragment's timers and reposts itself one second later; removing pending posts
 * first keeps only one tick chain queued.
 */
package com.velrino.CloudConnector;

final class ClockTicker implements Runnable
{
  private ConnectedStatusFragment fragment;

  ClockTicker(ConnectedStatusFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    // Refresh the timers once a second.
    fragment.updateTimers();
    fragment.handler.removeCallbacks(fragment.ticker);
    fragment.handler.postDelayed(fragment.ticker, 1000);

  }
}
