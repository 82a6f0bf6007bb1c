package com.wd.jni;

import java.security.PrivilegedAction;

final class SystemClassLoaderAction
  implements PrivilegedAction
{
  /**
   * The argument is ignored.
   */
  SystemClassLoaderAction(ConnectorMgr paramConnectorMgr)
  {
  }

  @Override
  public final Object run()
  {
    return ClassLoader.getSystemClassLoader();
  }
}
