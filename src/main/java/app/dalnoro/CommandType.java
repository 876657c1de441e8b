/*
 * Three request kinds, PUT, GET and NOTIFY, held as shared string constants.
 */
package app.dalnoro;

/**
 * 控制命令类型定义. <br/>
 */
public final class CommandType {
    public final static String TYPE_PUT = "PUT";
    public final static String TYPE_GET = "GET";
    public final static String TYPE_NOTIFY = "NOTIFY";
}
