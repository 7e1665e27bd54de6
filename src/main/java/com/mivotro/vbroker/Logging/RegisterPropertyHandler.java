/*
 * Keeps a comma-separated list of filter names and answers whether a name is in it.
 * LogRegistry.calculateLogEnableFlag reads that answer, and setRegister asks the registry to
 * recompute the handlers' enable flags.
 */
package com.mivotro.vbroker.Logging;

import com.mivotro.j2se.util.StrUtil;

  public class RegisterPropertyHandler
  {
      String _name;

      String[] _registered;

      String _value; // raw value

      LogRegistry _registry;


      public RegisterPropertyHandler(String name, LogRegistry registry)
      {
          _name = name;
          _registry = registry;
      }

      public synchronized String getRegister()
      {
          return _value;
      }

      public void setRegister(String register)
      {
          // The list is stored first so the recomputation sees it. setRegisteredValue alone leaves
          // the flags stale.
          setRegisteredValue(register);
          _registry.updateEnableFlags();
      }

      public synchronized void setRegisteredValue(String register)
      {
          _value = register;
          _registered = StrUtil.splitTrimed(register, LogRegistry.SEPARATOR);
      }

      public synchronized boolean isRegistered(String logger)
      {
          for (int i = 0; ((_registered != null) && i < _registered.length); i++)
          {
              if (logger.equals(_registered[i]))
                  return true;
          }

          return false;
      }
  }
