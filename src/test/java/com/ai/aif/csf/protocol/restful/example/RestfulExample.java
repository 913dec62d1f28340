/*
 * Runs the restful module end to end in one process: server and client share the JVM, and the
 * client reaches the server over loopback. Nothing is configured here beyond the service; the port
 * and protocol come from whatever the boot and Settings supply.
 */
package com.ai.aif.csf.protocol.restful.example;

import com.ai.aif.csf.api.client.service.protocol.invoker.IProtocolClientInvoker;
import com.ai.aif.csf.api.client.service.protocol.invoker.RequestControlBean;
import com.ai.aif.csf.common.request.executor.adapter.ExecutorAdapter;
import com.ai.aif.csf.configure.boot.EntryApplication;
import com.ai.aif.csf.protocol.restful.client.invoker.RestfulProtocolClientInvoker;
import com.ai.aif.csf.protocol.restful.server.CsfRestfulStarter;
import com.ai.aif.csf.protocol.restful.server.setting.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The CSF host's part, and no more: registers one service on the (stand-in) executor, starts the server
 * through CsfRestfulStarter's boot, calls the service through RestfulProtocolClientInvoker for two items,
 * prints the two answers and keeps serving until stopped (Ctrl-C).
 */
public class RestfulExample {

    public static final String SERVICE_CODE = "demo_ItemService_describe";

    public static void main(String[] args) throws Exception {
        // Registered before the boot, so the service exists by the time requests arrive. For
        // "apple" the answer holds item apple, letters 5 and the version the server passes on.
        ExecutorAdapter.getInstance().register(SERVICE_CODE, context -> {
            String item = String.valueOf(context.getBusinessParams().get("item"));
            Map<String, Object> result = new HashMap<>();
            result.put("item", item);
            result.put("letters", item.length());
            result.put("version", context.getVersion());
            return result;
        });
        CsfRestfulStarter app = EntryApplication.run(CsfRestfulStarter.class);

        RequestControlBean control = new RequestControlBean();
        control.setServiceCode(SERVICE_CODE);
        control.setSerializeType("java");
        control.setVersion("1.0");
        control.setClientTimeout(5000);
        // The port is read from Settings, as RestServer reads its own.
        control.setChosenHost(new RequestControlBean.Host("127.0.0.1", Settings.build().port()));
        // One invoker and one control bean serve both calls; only the business map changes.
        IProtocolClientInvoker invoker = new RestfulProtocolClientInvoker();
        for (String item : new String[] {"apple", "pear"}) {
            Map<String, Object> busi = new HashMap<>();
            busi.put("item", item);
            System.out.println(item + " -> " + invoker.startRequest(control, new HashMap<>(), busi));
        }
        // Blocks the main thread until the server's channel closes, so the process keeps serving.
        app.waitToClose();
    }
}
