/*
 * Thread that calls JniMgr.MainProcessHeart in an endless loop.
 */
package com.wd.jni;

final class MainProcessThread extends Thread
{
  MainProcessThread(String paramString)
  {
    super(paramString);
  }

  @Override
  public final void run()
  {
    while (true)
    {
      JniMgr.MainProcessHeart();
    }
  }
}
