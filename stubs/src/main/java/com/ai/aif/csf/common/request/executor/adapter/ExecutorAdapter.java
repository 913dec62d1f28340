/*
 * Stand-in for CSF's ExecutorAdapter: runs the service registered under a call's service code on
 * another thread and sends its result map. Registering services is the CSF host's part.
 */
package com.ai.aif.csf.common.request.executor.adapter;

import com.ai.aif.csf.api.server.request.executor.IResponseSender;
import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.exception.ExceptionResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorAdapter {

    /** A service as the host registers it. */
    public interface Service {
        Map execute(UniformContext context) throws Exception;
    }

    private static final ExecutorAdapter INSTANCE = new ExecutorAdapter();

    private final Map<String, Service> services = new ConcurrentHashMap<>();

    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "csf-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorAdapter getInstance() {
        return INSTANCE;
    }

    public void register(String serviceCode, Service service) {
        services.put(serviceCode, service);
    }

    /** Throws CsfException SERVICE_NOT_FOUND when no service is registered under the call's code. */
    public void asyncExecute(IResponseSender sender, UniformContext context) throws CsfException {
        Service service = services.get(context.getServiceCode());
        if (service == null) {
            throw new CsfException(CsfError.SERVICE_NOT_FOUND, context.getServiceCode());
        }
        threads.execute(() -> {
            Map result;
            try {
                result = service.execute(context);
            } catch (Exception e) {
                result = ExceptionResponse.constructExceptionResponse(
                    new CsfException(CsfError.SERVICE_INVOKE_ERROR, new Object[] {context.getServiceCode()}, e),
                    context.getServiceCode(), context.getRequestId());
            }
            sender.send(result);
        });
    }
}
