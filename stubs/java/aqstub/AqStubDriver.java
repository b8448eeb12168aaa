/*
 * Stand-in for the AQ server's JDBC driver, built for the tests and the example only: a java.sql.Driver for
 * "jdbc:aqstub:" URLs that hands on to the PostgreSQL driver ("jdbc:postgresql:") and adds what the session
 * calls: createStruct and createArrayOf, which hold their values and are sent as PostgreSQL composite and array
 * literals typed by their type name; prepareCall("{call X(?,...)}"), run as CALL X(...) with the registered OUT
 * parameters bound as NULL and read from the row CALL returns; composites read back as Struct, and arrays of
 * them as Array, with Java values (the server splits them).
 */
package aqstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;

import org.postgresql.util.PGobject;

public class AqStubDriver implements Driver {

    private static final String PREFIX = "jdbc:aqstub:";

    static {
        try {
            DriverManager.registerDriver(new AqStubDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection pg = DriverManager.getConnection("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
        return proxy(Connection.class, (p, m, a) -> switch (m.getName()) {
            case "createStruct" -> proxy(Struct.class, new Value((String) a[0], (Object[]) a[1]));
            case "createArrayOf" -> proxy(Array.class, new Value((String) a[0], (Object[]) a[1]));
            case "prepareCall" -> call(pg, pg.prepareStatement(((String) a[0]).replaceFirst("^\\{call (.*)}$", "CALL $1")));
            default -> forward(m, pg, a);
        });
    }

    private static CallableStatement call(Connection pg, PreparedStatement ps) {
        List<Integer> outs = new ArrayList<>();
        ResultSet[] row = new ResultSet[1];
        return proxy(CallableStatement.class, (p, m, a) -> switch (m.getName()) {
            case "registerOutParameter" -> {
                outs.add((Integer) a[0]);
                ps.setNull((Integer) a[0], Types.OTHER);
                yield null;
            }
            case "setObject" -> {
                ps.setObject((Integer) a[0], a[1] instanceof Struct struct ? typed(struct) : a[1]);
                yield null;
            }
            case "execute" -> {
                boolean result = ps.execute();
                row[0] = ps.getResultSet();
                yield result && row[0].next();
            }
            // OUT parameters come back in the order of their parameters
            case "getBytes", "getObject" -> toJava(pg, row[0].getObject((int) outs.stream().filter(i -> i <= (Integer) a[0]).count()));
            default -> forward(m, ps, a);
        });
    }

    private static PGobject typed(Struct value) throws SQLException {
        PGobject typed = new PGobject();
        typed.setType(value.getSQLTypeName());
        typed.setValue(value.toString());
        return typed;
    }

    /* A composite comes back as a Struct and an array as an Array, each split by the server; other values stay. */
    private static Object toJava(Connection pg, Object value) throws SQLException {
        boolean array = value instanceof Array;
        if (!array && !(value instanceof PGobject)) {
            return value;
        }
        try (PreparedStatement split = pg.prepareStatement(array ? "select u from unnest(?) u" : "select (?).*")) {
            split.setObject(1, value);
            ResultSet rs = split.executeQuery();
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(toJava(pg, rs.getObject(i)));
                }
            }
            Value result = new Value(array ? ((Array) value).getBaseTypeName() : ((PGobject) value).getType(), values.toArray());
            return array ? proxy(Array.class, result) : proxy(Struct.class, result);
        }
    }

    /* The values of a Struct (its attributes) or of an Array (its elements); toString gives its literal. */
    private record Value(String type, Object[] values) implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            return switch (m.getName()) {
                case "getSQLTypeName", "getBaseTypeName" -> type;
                case "toString" -> literal(proxy instanceof Array);
                case "getResultSet" -> rows();
                default -> values;
            };
        }

        private String literal(boolean array) {
            StringJoiner literal = array ? new StringJoiner(",", "{", "}") : new StringJoiner(",", "(", ")");
            for (Object v : values) {
                String text = v instanceof byte[] bytes ? "\\x" + HexFormat.of().formatHex(bytes) : String.valueOf(v);
                literal.add(v == null ? (array ? "NULL" : "") : '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
            return literal.toString();
        }

        /* Rows of (index, element), as Array.getResultSet gives them. */
        private ResultSet rows() {
            int[] at = {0};
            return proxy(ResultSet.class, (p, m, a) -> switch (m.getName()) {
                case "next" -> ++at[0] <= values.length;
                case "getObject" -> (Integer) a[0] == 1 ? at[0] : values[at[0] - 1];
                default -> null;
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(AqStubDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object forward(Method m, Object target, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
