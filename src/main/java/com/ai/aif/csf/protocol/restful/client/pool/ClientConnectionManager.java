/*
 * Holds one lazily built, process-wide keyed pool of RESTful clients, with one sub-pool per
 * "ip:port" target. getInstance builds the pool from the RESTful client configuration on first
 * use, and borrowClient/returnClient translate host and port into the pool key. ClientFactory
 * creates and validates the pooled clients. CustomEvictionPolicy decides which idle clients the
 * background evictor may close.
 */
package com.ai.aif.csf.protocol.restful.client.pool;

import com.ai.aif.csf.config.client.control.CfgClientControl;
import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.protocol.restful.client.IClient;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.EvictionConfig;
import com.ai.aif.csf.protocol.restful.pool.impl.EvictionPolicy;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

/**
 * 客户端连接池管理类
 */
public class ClientConnectionManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before init has run.
     */
    private static volatile ClientConnectionManager INSTANCE = null;
    private static final Object LOCKER = new Object();
    private GenericKeyedObjectPool<String, IClient> pool = null;

    public static ClientConnectionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCKER) {
                if (INSTANCE == null) {
                    // The pool is fully initialised on a local variable before being published, so
                    // readers outside the lock see either null or a ready manager.
                    ClientConnectionManager t = new ClientConnectionManager();
                    t.init();
                    INSTANCE = t;
                }
            }
        }
        return INSTANCE;
    }

    private void init() {
        // 返回协议配置对象
        CfgRestfulClient cfg = XConfig.get(CfgRestfulClient.class);
        // Restful客户端连接配置池
        CfgRestfulClient.CfgClientCommonPool commonPool = cfg.commonPool();

        // Restful客户端连接池配置
        GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
        // Borrowers wait up to maxWaitMillis when a target is at its per-key limit instead of
        // failing at once.
        config.setBlockWhenExhausted(true);
        // The evictor is told which policy to use by class name, pointing at the nested
        // CustomEvictionPolicy below.
        config.setEvictionPolicyClassName(CustomEvictionPolicy.class.getName());
        config.setFairness(false);
        config.setJmxEnabled(false);
        // LIFO hands out the most recently returned client first, so rarely used extra clients
        // stay idle longer and become eviction candidates.
        config.setLifo(true);
        // 池对象保持最小数量
        config.setMinIdlePerKey(commonPool.minIdlePerTarget());
        // 池对象保持最上限数量
        config.setMaxIdlePerKey(commonPool.maxIdlePerTarget());
        // 设置对象池的激活对象上限（按key 存放，即就是每个服务端ip都可以有个最大连接数）
        config.setMaxTotalPerKey(commonPool.maxTotalPerTarget());
        // 设置对象池的激活对象上限（不限制）
        config.setMaxTotal(-1);
        // 池对象的等待超时时间
        config.setMaxWaitMillis(XConfig.get(CfgClientControl.class).getClientDefaultConnTimeout());
        // 池空闲对象的最小存活时间，超过此时间将被回收，单位：毫秒
        config.setMinEvictableIdleTimeMillis(ProtocolConstants.DefaultValue.Client.MIN_EVICTABLE_IDLE_TIME);
        // 回收线程运行间隔，单位：毫秒
        config.setTimeBetweenEvictionRunsMillis(ProtocolConstants.DefaultValue.Client.TIME_BETWEEN_EVICTION_RUNS);
        // 对象检测时，每次检测最大对象个数
        config.setNumTestsPerEvictionRun(1000);
        // 取对象时进行 validateObject 检验
        config.setTestOnBorrow(true);
        // New clients are not validated on creation, but ClientFactory.create connects them and
        // activateObject checks isActive on borrow anyway.
        config.setTestOnCreate(false);
        // 还对象时进行 validateObject 检验
        config.setTestOnReturn(true);
        // 空闲时进行 validateObject 检校
        config.setTestWhileIdle(true);

        // The factory and the eviction policy both see the same config; the key type is the
        // "ip:port" string built below.
        pool = new GenericKeyedObjectPool<String, IClient>(new ClientFactory(),config);
    }

    public IClient borrowClient(String ip, int port) throws Exception {
        // The key format "ip:port" must stay in step with ClientFactory.create, which splits on
        // ":" to rebuild host and port.
        return pool.borrowObject(ip+":"+port);
    }

    public void returnClient(String ip, int port, IClient client) {
        pool.returnObject(ip+":"+port, client);
    }


    /**
     * 池对象回收策略类
     * @param <T>
     */
    public static class CustomEvictionPolicy<T> implements EvictionPolicy<T> {
        // 池对象回收逻辑，返回true表示回收该对象
        @Override
        public boolean evict(EvictionConfig config, PooledObject<T> underTest,
                             int idleCount) {
            // 如果当前空闲对象数小于等于最小对象数量，不用回收，返回false
            if(idleCount <= config.getMinIdle()) {
                // Never evicts while the idle count is at or below the configured minimum, e.g.
                // minIdle 2 with 2 idle keeps both.
                return false;
            }
                /*
                 * 1）如果配置了，IdleSoftEvictTime，则当该对象的空闲时间超过IdleSoftEvictTime，对象将被回收，
            不再验证该对象的存活正确性。如果config.getMinIdle() < idleCount成立，此条件可达成，并回收。
            2）如果config.getMinIdle() < idleCount不成立，继续进行下一个条件判断。
                 * 如果对象的空闲时间大于IdleEvictTime，对象将被回收
                 */
            if ((config.getIdleSoftEvictTime() < underTest.getIdleTimeMillis() &&
                    (config.getMinIdle() < idleCount)) ||
                    config.getIdleEvictTime() < underTest.getIdleTimeMillis()) {
                // Past the minimum, the second half of the soft-time test always holds, so an idle
                // time beyond either limit evicts. For example, with minIdle 2, 3 idle, a soft
                // time of 1000 ms and 1500 ms idle, the client is evicted.
                return true;
            }
            return false;
        }
    }
}
