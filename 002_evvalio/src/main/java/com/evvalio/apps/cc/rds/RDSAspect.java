/*
 * Chooses which connector calls the CC aspect intercepts and turns each intercepted call into one
 * JSON log line. isIntercept filters by method name. getLogStr then reads the SQL and parameters
 * from positional arguments whose layout depends on the method name. It adds the method name and
 * passes the object to setLogResult before serializing it.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.bpms.cc.aop.AbstCCAspect;
import com.evvalio.bpms.cc.aop.Joinpoint;
import com.alibaba.fastjson.JSONObject;

public class RDSAspect extends AbstCCAspect {
    public RDSAspect(String profileId) {
        super(profileId);
    }

    @Override
    public boolean isIntercept(Joinpoint jp) {
        String methodName = jp.getMethod().getName();
        // These two start with "get" but are rejected here, before the startsWith("get") rule
        // below can accept them.
        if(methodName.equals("getSupply") || methodName.equals("getTrace")){
            return false;
        }
        return methodName.equals("execute")
                || methodName.equals("query")
                || methodName.equals("update")
                || methodName.equals("batch")
                || methodName.startsWith("get");
    }

    @Override
    public String getLogStr(Joinpoint jp){
        String methodName = jp.getMethod().getName();
        Object[] args = jp.getArgs();
        // The second argument asks for an ordered object, so keys print in insertion order: sql,
        // params, method.
        JSONObject x = new JSONObject(3, true);
        // query and getObject take their parameters in the third argument, while other get*
        // methods and update take them in the second. batch logs only the SQL.
        if(methodName.equals("query") || methodName.equals("getObject")){
            x.put("sql" , args[0]);
            addArgs(x, args[2]);
        }else if(methodName.startsWith("get")){
            x.put("sql" , args[0]);
            addArgs(x, args[1]);
        }else if(methodName.equals("update")){
            x.put("sql" , args[0]);
            addArgs(x, args[1]);
        }else if (methodName.equals("batch")){
            x.put("sql", args[0]);
        }

        x.put("method" , methodName);

        setLogResult(jp, x);
        return x.toString();
    }

    /**
     * Null parameters leave the "params" key out of the log rather than writing a null.
     */
    private void addArgs(JSONObject json, Object value){
        if(value != null){
            json.put("params" , value);
        }
    }

}
