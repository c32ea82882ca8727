/*
 * Maps URIs to handlers so the socket client can answer incoming calls. Calling an unregistered
 * URI throws, and the caller turns that into an error reply.
 */
package com.garvino.activites.networking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

public class RemoteProcedures {

    public RemoteProcedures() {
        mProcedures = new HashMap<String, Procedure>();
    }

    public interface Procedure {
        Value run(List<Object> params) throws Exception;
    }

    private Map<String, Procedure> mProcedures;

    /**
     * A second registration under the same URI replaces the first.
     */
    public void registerProcedure(String uri, Procedure procedure) {
        mProcedures.put(uri, procedure);
    }

    public Value call(String uri, List<Object> params) throws Exception {
        Procedure procedure = mProcedures.get(uri);
        if (procedure == null)
            throw new Exception(String.format("Not Found the procedure with uri: %s", uri));
        return procedure.run(params);
    }

    public void clear() {
        mProcedures.clear();
    }
}
