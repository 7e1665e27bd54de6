/*
 * Connects a client trigger registration to the DSUser trigger mechanism. Constructing a handler
 * derives a name from the trigger description and registers itself with the DSUser under that
 * name. It also records itself in a static dictionary that maps each name to the set of handlers
 * for it. trigger and lostProvider convert a provider to a Desc and forward it to the client
 * TriggerHandler, and a failed call other than BAD_OPERATION schedules removal. The static
 * unregister finds a handler by description and by equivalent TriggerHandler, and removes it the
 * same way on a separate reaper thread.
 */
package com.mivotro.vbroker.ds;

import com.mivotro.vbroker.ObjLocation.Desc;
import com.mivotro.vbroker.ObjLocation.Fail;
import com.mivotro.vbroker.ObjLocation.FailReason;
import com.mivotro.vbroker.ObjLocation.TriggerDesc;
import com.mivotro.vbroker.ObjLocation.TriggerHandler;
import com.mivotro.vbroker.util.LoggingNDC;
import com.mivotro.vbroker.util.VBLogLevel;

import java.util.Enumeration;

import org.omg.CORBA.BAD_OPERATION;

public class VISTriggerHandler implements DSTriggerHandler {
    private AgentImpl _agent;
    private TriggerHandler _handler;
    private TriggerDesc _desc;
    /**
     * Shared by all instances. It is keyed by DSName, and each value is a DSSet of handlers
     * wrapped in DSWrapper.
     */
    private static DSDictionary _dict = new DSDictionary();
    private String _name;
    private boolean _waitingForDeletion = false;
    private DSUser _user;

    /**
     * Joins host, repository id and instance with underscores, leaving out a null or empty host or
     * instance. For example, host "h1", id "IDL:A:1.0" and no instance give "h1_IDL:A:1.0".
     */
    static String _makeName(TriggerDesc desc) {
        String host = desc.host_name;
        String instance = desc.instance_name;
        String repo_id = desc.repository_id;

        StringBuffer buffer = new StringBuffer();

        if ((host != null) && !host.equals("")) {
            buffer.append(host);
            buffer.append("_");
        }
        buffer.append(repo_id);
        if ((instance != null) && !instance.equals("")) {
            buffer.append("_");
            buffer.append(instance);
        }
        return buffer.toString();
    }

    public VISTriggerHandler(TriggerDesc desc,
                             TriggerHandler handler,
                             AgentImpl agent,
                             DSUser user) {
        _desc = desc;
        _handler = handler;
        _agent = agent;
        _user = user;
        _name = _makeName(_desc);
        _waitingForDeletion = false;

        // The handler is published to _user and _dict before the constructor returns.
        registerTrigger();
    }

    private void registerTrigger() {
        DSName name = new DSName(_name);

        // Registers with the user first, then with the dictionary; unregisterTrigger undoes both
        // in the same order.
        _user.trigger(name, this);
        add();
    }

    void unregisterTrigger() {
        DSName name = new DSName(_name);

        _user.removeTrigger(name, this);
        remove();
    }

    private void add() {
        // Handlers of one name share a set in the static dictionary, so they lock it together.
        synchronized (_dict) {
            DSName name = new DSName(_name);
            DSSet set = null;
            DSAssoc assoc = _dict.atKey(name);

            if (assoc != null) {
                set = (DSSet)assoc.value();
            }

            // The first handler for a name creates the set that later handlers of that name join.
            if (set == null) {
                set = new DSSet();
                _dict.addAssoc(name, set);
            }

            set.add(new DSWrapper(this));
        }
    }

    private void remove() {
        synchronized (_dict) {
            DSName name = new DSName(_name);
            DSSet set = null;
            DSAssoc assoc = _dict.atKey(name);

            if (assoc != null) {
                set = (DSSet)assoc.value();
            }

            if (set == null) {
                // Nothing is recorded under this name, so there is nothing to remove.
                return;
            }

            set.remove(new DSWrapper(this));

            // Dropping the empty set keeps names with no handlers out of the dictionary, and the
            // next add for that name starts a fresh set.
            if (set.isEmpty()) {
                _dict.removeKey(name);
            }
        }
    }

    public static void unregister(TriggerDesc desc,
                                  TriggerHandler handler,
                                  int agent_id) throws Fail {
        VISTriggerHandler found = null;
        String name = VISTriggerHandler._makeName(desc);
        DSName dsname = new DSName(name, null, agent_id);
        DSSet set = null;
        // Fail with NO_SUCH_TRIGGER is thrown when no set exists for the name or when no handler
        // in it wraps an equivalent TriggerHandler.
        DSAssoc assoc = VISTriggerHandler._dict.atKey(dsname);

        if (assoc != null) {
            set = (DSSet)assoc.value();
        }

        if (set == null) {
            throw new Fail(FailReason.NO_SUCH_TRIGGER);
        }

        for (Enumeration e = set.elements(); e.hasMoreElements();) {
            VISTriggerHandler h = (VISTriggerHandler)((DSWrapper)e.nextElement()).obj();
            // _is_equivalent compares CORBA object references, so a separate reference to the same
            // object may match. Only the first match is removed.
            if (h._handler._is_equivalent(handler)) {
                found = h;
                break;
            }
        }

        if (found == null) {
            throw new Fail(FailReason.NO_SUCH_TRIGGER);
        }

        // Removal is asynchronous: unregister returns once the reaper thread has been started.
        found.cleanup();
    }

    // DSTriggerHandler
    public void trigger(DSProvider provider) {
        Desc desc = null;
        _agent._objectFromRegisteredName(provider.name());

        // Builds the Desc given to the client, with activable taken from the agent.
        desc = _agent._convert(provider, null);
        desc.activable = _agent._isActivable(provider);

        try {
            _handler.impl_is_ready(desc);
        }
        catch (BAD_OPERATION e) {
            if (_agent._logger != null &&
                    _agent._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _agent._logger.debug("impl_is_ready exception: " + e);
            }
        }
        catch (Exception e) {
            if (_agent._logger != null &&
                    _agent._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _agent._logger.debug("impl_is_ready exception: " + e);
                _agent._logger.debug("destroying this trigger.");
            }
            cleanup();
        }
    }

    /**
     * Mirrors trigger for a provider that has gone away, calling impl_is_down instead.
     */
    public void lostProvider(DSProvider provider) {
        Desc desc = null;
        _agent._objectFromRegisteredName(provider.name());

        desc = _agent._convert(provider, null);
        desc.activable = _agent._isActivable(provider);

        try {
            _handler.impl_is_down(desc);
        }
        catch (BAD_OPERATION e) {
            if (_agent._logger != null &&
                    _agent._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _agent._logger.debug("impl_is_down exception: " + e);
            }
        }
        catch (Exception e) {
            if (_agent._logger != null &&
                    _agent._logger.isLoggingAllowed(VBLogLevel.DEBUG)) {
                _agent._logger.debug("impl_is_down exception: " + e);
                _agent._logger.debug("destroying this trigger.");
            }
            cleanup();
        }
    }

    private void cleanup() {
        // The flag is checked again under the lock, so concurrent failures start at most one
        // reaper. The flag is never cleared, so a handler is reaped only once.
        if (!_waitingForDeletion) {
            synchronized (this) {
                if (!_waitingForDeletion) {
                    _waitingForDeletion = true;
                    new VISTriggerReaper(this).start();
                }
            }
        }
    }

    /**
     * Runs unregisterTrigger off the calling thread, so trigger, lostProvider and unregister
     * return without waiting for the removal.
     */
    class VISTriggerReaper extends Thread {
        private VISTriggerHandler _handler = null;

        public VISTriggerReaper(VISTriggerHandler handler) {
            _handler = handler;
        }

        public void run() {
            // The push and the later remove bracket the unregistration with a logging context
            // named after this class.
            LoggingNDC.push("ds.VISTriggerHandler$VISTriggerReaper");

            _handler.unregisterTrigger();

            LoggingNDC.remove();
        }
    }
}
