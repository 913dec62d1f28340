/*
 * Collects the string keys used in protocol Attributes maps, the request paths of the liveness and
 * readiness check services, and the default numeric settings for the server and client sides. Keys
 * and defaults pair up by name, for example Keys.SO_SNDBUF with DefaultValue.SO_SNDBUF.
 */
package com.ai.aif.csf.protocol.restful.constants;

public interface ProtocolConstants {

    interface InnerService {

        String LIVENESS = "/csf/csf_CheckService_liveness";

        String READINESS = "/csf/csf_CheckService_readiness";
    }

    interface Keys {

        String SIDE_FLAG = "sideFlag";

        String IP = "ip";

        String PORT = "port";

        String SO_SNDBUF = "soSndBuf";

        String SO_RCVBUF = "soRcvBuf";

        String IO_THREAD_NUM = "ioThreadNum";

        String MAX_CONTENT_LENGTH = "maxContentLength";

        interface Server {

            String ACCEPT_THREAD_NUM = "acceptThreadNum";

            String CHANNEL_IDLE_TIME_OUT = "channelIdleTimeout";
        }

        interface Client {
            String CONNECT_TIMEOUT_MILLIS = "connectTimeoutInMillis";

            String HEART_BEAT_INTERNAL = "heartBeatInternal";

            String HEART_BEAT_TIMEOUT = "heartBeatTimeout";
        }
    }

    interface DefaultValue {

        int SO_SNDBUF = 65535;

        int SO_RCVBUF = 65535;

        /**
         * 1024 * 1024 * 20 = 20,971,520 bytes, that is 20 MiB.
         */
        int MAX_CONTENT_LENGTH = 1024 * 1024 * 20;

        /**
         * Evaluated once, when the interface is initialised, so on an 8-processor machine it is
         * fixed at 16.
         */
        int IO_THREAD_NUM = Runtime.getRuntime().availableProcessors() * 2;

        interface Server {

            String SIDE_FLAG = "serverSideFlag";

            int PORT = 36666;

            /**
             * 70,000 ms, that is 70 seconds.
             */
            int CHANNEL_IDLE_TIME_OUT = 1000 * 70;

            int ACCEPT_THREAD_NUM = 1;
        }

        interface Client {

            String SIDE_FLAG = "clientSideFlag";

            // 连接超时毫秒数
            int CONNECT_TIMEOUT_MILLIS = 3000;

            /**
             * 30,000 ms between heartbeats, and the 60,000 ms timeout below spans two such
             * intervals.
             */
            int HEART_BEAT_INTERNAL = 1000 * 30;

            int HEART_BEAT_TIMEOUT = 1000 * 60;

            // 最小等待个数
            int MIN_IDLE_PER_TARGET = 1;

            // 最大等待个数
            int MAX_IDLE_PER_TARGET = 5;

            // 最大连接池总个数
            int MAX_TOTAL_PER_TARGET = 5;

            // 3分钟回收一次，默认空闲3分钟会被释放
            int MIN_EVICTABLE_IDLE_TIME = 1000 * 60 * 3;

            /**
             * 180,000 ms, the same as the minimum evictable idle time above.
             */
            int TIME_BETWEEN_EVICTION_RUNS = 1000 * 60 * 3;
        }
    }
}
