/*
 * Stand-in for CSF's CsfError: the errors the module and the stand-ins raise, with their message formats.
 */
package com.ai.aif.csf.common.exception;

public enum CsfError {
    CAN_NOT_CONNECT_TO_REMOTE("can not connect to remote %s"),
    SEND_BUFFER_IS_FULL("send buffer to %s is full"),
    CLIENT_TIME_OUT("no answer within the client timeout of %s ms"),
    REQUEST_WRITE_ERROR_REPONSE("the request could not be written"),
    SERVER_SOCKET_CHANNEL_CLOSE("the channel to the server is closed"),
    SERVICE_NOT_FOUND("no service registered under %s"),
    SERVICE_INVOKE_ERROR("service %s failed"),
    MODULE_NOT_FOUND("no module registered for %s");

    private final String message;

    CsfError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
