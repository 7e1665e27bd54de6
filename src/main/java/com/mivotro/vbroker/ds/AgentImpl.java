package com.mivotro.vbroker.ds;

import com.mivotro.vbroker.Logging.LoggerObserver;
import com.mivotro.vbroker.ObjLocation.Desc;
import com.mivotro.vbroker.ObjLocation.Fail;
import com.mivotro.vbroker.ObjLocation.TriggerDesc;
import com.mivotro.vbroker.ObjLocation.TriggerHandler;
import com.mivotro.vbroker.orb.FastOutputStream;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.PersistentId;
import com.mivotro.vbroker.util.VBLogger;

/**
 * The ORB's location agent (resolve_initial_references("LocationService")): triggers on the
 * implementations registered with the smart agent. The link to the agent opens with the first trigger.
 */
public class AgentImpl extends org.omg.CORBA.LocalObject implements LoggerObserver {
  private ORB _orb;
  private DSUser _user;
  VBLogger _logger;

  public AgentImpl(ORB orb) {
    _orb = orb;
    orb.getRegistry().registerAgentLoggerObserver(this);
  }

  public void setLogger(VBLogger logger) {
    _logger = logger;
  }

  private synchronized DSUser user() {
    if (_user == null)
      _user = new DSUser(_orb);
    return _user;
  }

  public void reg_trigger(TriggerDesc desc, TriggerHandler handler) {
    new VISTriggerHandler(desc, handler, this, user());
  }

  public void unreg_trigger(TriggerDesc desc, TriggerHandler handler) throws Fail {
    VISTriggerHandler.unregister(desc, handler, 0);
  }

  /**
   * A reference to a registered implementation: its repository id and instance name make a
   * persistent object key, at the address it registered.
   */
  org.omg.CORBA.Object _objectFromRegisteredName(DSName name) {
    String repId = name.name().string();
    FastOutputStream key = new FastOutputStream();

    new PersistentId(_orb, repId, name._instance, null).write(key);
    return _orb.createReference(repId, name._addr.inetAddress().getHostAddress(),
                                name._addr.portNumber(), key.toByteArray());
  }

  Desc _convert(DSProvider provider, org.omg.CORBA.Object ref) {
    Desc desc = new Desc();

    desc.ref = ref != null ? ref : _objectFromRegisteredName(provider.name());
    desc.repository_id = provider.name().name().string();
    desc.instance_name = provider.name()._instance;
    desc.activable = _isActivable(provider);
    return desc;
  }

  boolean _isActivable(DSProvider provider) {
    return provider.activable();
  }
}
