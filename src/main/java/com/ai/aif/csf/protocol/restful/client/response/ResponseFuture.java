/*
 * Pairs each outgoing Request with the Response that answers it, so a caller can block until the
 * reply arrives. Each future is registered in a static map under its request id. The static
 * received method removes it by the response id and hands it the response under the lock, waking a
 * waiter in get. A daemon thread scans the map about every 30 ms and completes futures whose
 * channel has closed (with a write-error response) or whose timeout has passed (with a timeout
 * response). get rejects both of these as exceptions.
 */
package com.ai.aif.csf.protocol.restful.client.response;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.protocol.restful.client.request.Request;

import io.netty.channel.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 相应的FUTURE模式对象实现类
 */
public class ResponseFuture implements IFuture {
    private static final transient Log LOGGER = LogFactory.getLog(ResponseFuture.class);

    /**
     * HTTP请求Channel通道
     */
    private final Channel channel;

    /**
     * 请求对象
     */
    private final Request request;

    /**
     * 超时时间
     */
    private final int timeout;

    /**
     * 响应对象
     */
    private Response response = null;

    /**
     * 锁，为异步请求和响应实现通信
     */
    private final Lock lock = new ReentrantLock();

    /**
     * 标识当前请求Future结束
     */
    private final Condition done = lock.newCondition();

    /**
     * 开始时间
     */
    private final long start = System.currentTimeMillis();

    /**
     * Static, so it is shared by every future in the process; entries leave only through received,
     * whether a real reply, a timeout or a closed channel.
     */
    private static final Map<Long, ResponseFuture> FUTURES = new ConcurrentHashMap<Long, ResponseFuture>();

    static {
        // Runs once per class load, giving one scan thread for all futures; being a daemon it does
        // not keep the JVM alive.
        Thread th = new Thread(new ClientRequestTimeoutScan());
        th.setName("CsfClient-RequestTimeoutScanThread");
        th.setDaemon(true);
        th.start();
    }

    /**
     *  构造函数
     * @param channel 请求通道
     * @param request 请求对象
     * @param timeout 超时时间
     */
    public ResponseFuture(Channel channel, Request request, int timeout) {
        // 构造方法初始化条件检查
        if (timeout <= 0) {
            // A positive timeout is required because both get and the scan thread measure elapsed
            // time against it.
            throw new IllegalArgumentException("timeout<=0:" + timeout);
        }
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }
        if (channel == null) {
            throw new IllegalArgumentException("channel == null");
        }

        //初始化初始变量
        this.channel = channel;
        this.request = request;
        this.timeout = timeout;

        // Registered in the constructor so the future must exist before the reply can arrive; a
        // reply for an unregistered id is only logged by received.
        FUTURES.put(request.id(), this);
    }

    /**
     * 获取当前响应对象
     * @return 响应对象
     * @throws Exception
     */
    @Override
    public Response get() throws Exception {
        // Waits with the timeout given at construction.
        return get(timeout);
    }

    public Category.SerializeType getSerialType() {
        return request.getSerializeType();
    }

    /**
     *  通过响应锁和状态完成异步消息，获取相应的Response对象
     * @param timeout 超时时间
     * @return 响应对象
     * @throws Exception
     */
    private Response get(int timeout) throws Exception {

        // A future that is already done skips locking and goes straight to checking the response.
        if (!isDone()) {
            // This local start measures the wait in get, whereas the field start, used by the scan
            // thread, measures from construction.
            long start = System.currentTimeMillis();
            // 获取响应锁
            lock.lock();
            try {
                while (!isDone()) {
                    // await can return early on signal or spuriously, so the loop rechecks both
                    // completion and total elapsed time. For example, with timeout 3000 it stops
                    // once more than 3000 ms have passed.
                    done.await(timeout, TimeUnit.MILLISECONDS);
                    if (isDone() || System.currentTimeMillis() - start > timeout) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.error("InterruptedException",e);
                throw e;
            } finally {
                lock.unlock();
            }
            // Still not done after the wait, so the call is reported as a client timeout even if
            // the scan thread has not yet marked it.
            if (!isDone()) {
                throw new CsfException(CsfError.CLIENT_TIME_OUT, this.timeout);
            }
        }
        // Reached only with a response set, but that response may still be a synthetic error or
        // timeout.
        return returnFromResponse();
    }

    /**
     * 创建当前请求的超时响应对象
     * @return 响应对象
     */
    public Response buildTimeoutedResponse() {
        return Response.buildTimeoutedResponse(request.id());
    }

    /**
     *
     * @param t 异常信息
     * @return 响应对象
     */
    public Response buildWrittenErrorResponse(Throwable t) {
        return Response.buildWrittenErrorResponse(request.id(), t);
    }

    /**
     * 校验已收到的响应，写错误或超时时抛出异常
     * @return 响应对象
     * @throws CsfException
     */
    private Response returnFromResponse() throws CsfException {
        // Read once into a local so every check below sees the same response object.
        Response res = response;
        if (res == null) {
            throw new IllegalStateException("response cannot be null");
        }
        // 如果请求消息在写时超时，则从带有错误信息的请求消息中直接返回服务异常

        if (res.isWrittenError()) {
            // Also covers the closed-channel case, since the scan thread reports that as a
            // written-error response.
            throw new CsfException(CsfError.REQUEST_WRITE_ERROR_REPONSE);
        }

        // 如果发生超时，则直接抛出服务超时异常
        if (res.isTimeouted()) {
            // Raised when the scan thread completed the future with a timeout response.
            throw new CsfException(CsfError.CLIENT_TIME_OUT, timeout);
        }

        return res;
    }

    @Override
    public boolean isDone() {
        // Completion means a response object has been set, whether real or synthetic.
        return response != null;
    }

    private long requestStartTimestamp() {
        return start;
    }

    private long requestTimeout() {
        return timeout;
    }

    private Channel channel() {
        return channel;
    }

    /**
     * 后台线程每30毫秒对等待中的请求做通道关闭和超时检验
     */
    private static class ClientRequestTimeoutScan implements Runnable {

        public void run() {
            while (true) {
                try {
                    // Iterating a ConcurrentHashMap's values does not throw when other threads add
                    // or remove entries meanwhile.
                    for (ResponseFuture future : FUTURES.values()) {
                        if (future == null || future.isDone()) {
                            continue;
                        }

                        // A closed channel completes the future with a write error at once.
                        // Otherwise the future times out once the time since construction exceeds
                        // its timeout; for example, created at 1000 with a timeout of 3000, it
                        // times out at 4001.
                        if (!future.channel().isActive()){
                            received(future.channel(),future.buildWrittenErrorResponse(new CsfException(CsfError.SERVER_SOCKET_CHANNEL_CLOSE)));
                            continue;
                        }
                        
                        // 如果请求超时
                        if (System.currentTimeMillis() - future.requestStartTimestamp() > future
                                .requestTimeout()) {
                            // 收到超时信息
                            received(future.channel(), future.buildTimeoutedResponse());
                        }
                    }
                    // The 30 ms pause bounds how late a timeout can be detected beyond its nominal
                    // value.
                    Thread.sleep(30);
                } catch (Throwable e) {
                    // Any error is logged and the endless loop continues, so one failure does not
                    // stop scanning for later requests.
                    LOGGER.error("Exception occureed when scan the timeouted request.", e);
                }
            }

        }
    }

    /**
     * 接收网络返回的消息Response消息，根据消息的ID找到对应的ResponseFuture对象执行回复信息设置和状态改变
     * 
     * @param channel
     *            接收消息的Channel
     * @param response
     *            相应对象
     */
    public static void received(Channel channel, Response response) {
        // 从消息队列中删除已经完成的消息，并获取对应的ResponseFuture响应对象，执行对应的消息返回信息设置
        ResponseFuture future = FUTURES.remove(response.id());
        // A missing future means the id was already removed, typically because the scan thread
        // timed it out before the real reply came.
        if (future != null) {
            future.doReceived(response);
        } else {
            // Late replies are dropped after logging the arrival time and, when known, the
            // channel's local and remote addresses.
            LOGGER.error("The timeout response finally returned at "
                    + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                    + ", response " + response
                    + (channel == null ? "" : ", channel: " + channel.localAddress() + " -> "
                            + channel.remoteAddress()));
        }
    }

    /**
     * 实现接收消息的设置
     * @param resp
     */
    private void doReceived(Response resp) {
        // Setting the response and signalling happen under the same lock that get waits on, so a
        // waiter cannot miss the signal between its check and its await.
        lock.lock();
        try {
            // 设置接收消息
            response = resp;
            // signal wakes a single waiter; any other thread waiting in get sees isDone when its
            // own await returns.
            if (done != null) {
                // 唤醒等待消息
                done.signal();
            }
        } finally {
            lock.unlock();
        }
    }
}
