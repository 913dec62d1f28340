/*
 * Pool factory that turns an "ip:port" key into a connected RestClient and manages its lifecycle
 * in the pool. Every pool hook except creation, wrapping and destruction checks the client's
 * isActive flag, so a dropped connection is caught on borrow, return and idle scans. Failing hooks
 * make the pool discard the client rather than reuse it.
 */
package com.ai.aif.csf.protocol.restful.client.pool;

import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.client.IClient;
import com.ai.aif.csf.protocol.restful.client.RestClient;
import com.ai.aif.csf.protocol.restful.client.setting.ClientSettings;
import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按 "ip:port" 键创建并校验Restful客户端的池对象工厂
 */
public class ClientFactory extends BaseKeyedPooledObjectFactory<String,IClient> {


    private static final transient Log LOGGER = LogFactory.getLog(ClientFactory.class);

    @Override
    public IClient create(String key) throws Exception {
        // The key comes from ClientConnectionManager as ip+":"+port, so "host:8080" yields the
        // host in ss[0] and 8080 in ss[1].
        String[] ss = StringUtils.split(key, ":");
        Attributes attrs = ClientSettings.clientAttributes(ss[0], Integer.valueOf(ss[1]));
        IClient client = new RestClient(attrs);
        // Connects eagerly so a client handed out by the pool is already connected.
        client.connect();
        return client;
    }

    @Override
    public PooledObject<IClient> wrap(IClient obj) {
        return new DefaultPooledObject<IClient>(obj);
    }

    @Override
    public void destroyObject(String key, PooledObject<IClient> p) throws Exception {
        // Destruction is logged at error level each time, including routine evictions of idle
        // clients.
        LOGGER.error("连接池销毁连接" + p.getObject());
        p.getObject().close();
    }

    @Override
    public boolean validateObject(String key, PooledObject<IClient> p) {
        // Used for borrow, return and idle tests alike; a false result makes the pool destroy the
        // client.
        return p.getObject().isActive();
    }

    @Override
    public void activateObject(String key, PooledObject<IClient> p) throws Exception {
        // Throwing on borrow makes the pool destroy this client instead of handing out a dead
        // connection.
        if (!p.getObject().isActive()){
            throw new Exception(p.getObject()+" is not active");
        }
    }

    @Override
    public void passivateObject(String key, PooledObject<IClient> p) throws Exception {
        // Runs when a client is returned; throwing makes the pool destroy it rather than keep a
        // dead connection idle.
        if (!p.getObject().isActive()){
            throw new Exception(p.getObject()+" is not active");
        }
    }
}
