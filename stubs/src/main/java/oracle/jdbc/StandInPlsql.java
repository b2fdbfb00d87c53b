/*
 * The PL/SQL of the stand-in database (not the maker's code): what H2 cannot run of what the
 * project sends. Anonymous blocks and procedures made of procedure calls, assignments and commit,
 * with bind variables, parameters, literals, || and CASE; CREATE PROCEDURE, PACKAGE BODY, SYNONYM
 * and DIRECTORY, kept in H2 tables that serve the dictionary views (ALL_PROCEDURES,
 * USER_PROCEDURES, ALL_SYNONYMS, USER_SYNONYMS, ALL_ARGUMENTS, ALL_SOURCE); and the calls of the
 * PL/SQL Web Toolkit (owa, htp, owa_util, wpg_docload), whose state is kept per session.
 */
package oracle.jdbc;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public final class StandInPlsql {

    /**
     * The Web Toolkit state of one session.
     */
    static final class Session {
        private final Map<String, String> cgi = new HashMap<String, String>();
        private final StringBuilder page = new StringBuilder();
        private boolean started;
        private Object download;
    }

    /**
     * True for what H2 is not given: blocks and the CREATE statements kept here.
     */
    static boolean handles(String sql) {
        return PLSQL.matcher(sql).lookingAt();
    }

    /**
     * True for a block or a CREATE PROCEDURE or PACKAGE, whose text holds ';'.
     */
    static boolean isUnit(String sql) {
        return UNIT.matcher(sql).lookingAt();
    }

    /**
     * The dictionary tables and views, made once for each database.
     */
    static void dictionary(Connection h2) throws SQLException {
        for (String ddl : DICTIONARY) {
            update(h2, ddl);
        }
    }

    /**
     * SYS_CONTEXT('USERENV', 'SESSION_USER'), and CURRENT_SCHEMA, of an H2 session.
     */
    public static String sysContext(Connection conn, String namespace, String name) throws SQLException {
        // namespace and name are ignored, so every attribute gives the connection's user name in
        // upper case, unlike Oracle, where SYS_CONTEXT returns the value of the attribute that is
        // named.
        return conn.getMetaData().getUserName().toUpperCase(Locale.ROOT);
    }

    /**
     * Runs a block or CREATE statement; binds are numbered from 1 in the order of their '?'.
     */
    static void execute(Connection h2, Session session, String sql, Map<Integer, Object> in, Map<Integer, Object> out) throws SQLException {
        Parser p = new Parser(sql);
        if (p.accept("create")) {
            p.accept("or");
            p.accept("replace");
            define(h2, p, sql);
        } else {
            new Run(h2, session, in, out).block(p, new HashMap<String, Object>(), new HashMap<String, Object>());
        }
    }

    private static void define(Connection h2, Parser p, String sql) throws SQLException {
        String user = sysContext(h2, null, null);
        boolean isPublic = p.accept("public");
        String kind = p.word();
        if (kind.equals("procedure")) {
            String[] name = owner(p.name(), user);
            drop(h2, name[0], name[1]);
            update(h2, "insert into SYS.ALL_PROCEDURES values (?, ?, null)", name[0], name[1]);
            update(h2, "insert into SYS.ALL_SOURCE values (?, ?, 'PROCEDURE', ?)", name[0], name[1], sql);
            arguments(h2, name[0], name[1], null, p);
        } else if (kind.equals("package") && p.accept("body")) {
            String[] name = owner(p.name(), user);
            drop(h2, name[0], name[1]);
            update(h2, "insert into SYS.ALL_SOURCE values (?, ?, 'PACKAGE BODY', ?)", name[0], name[1], sql);
            while (p.skipTo("procedure")) {
                String proc = p.name().toUpperCase(Locale.ROOT);
                update(h2, "insert into SYS.ALL_PROCEDURES values (?, ?, ?)", name[0], name[1], proc);
                arguments(h2, name[0], proc, name[1], p);
            }
        } else if (kind.equals("synonym")) {
            String[] name = owner(p.name(), isPublic ? "PUBLIC" : user);
            p.expect("for");
            String[] target = owner(p.name(), user);
            update(h2, "delete from SYS.ALL_SYNONYMS where OWNER = ? and SYNONYM_NAME = ?", name[0], name[1]);
            update(h2, "insert into SYS.ALL_SYNONYMS values (?, ?, ?, ?)", name[0], name[1], target[0], target[1]);
        } else if (kind.equals("directory")) {
            String name = p.name().toUpperCase(Locale.ROOT);
            p.expect("as");
            update(h2, "delete from SYS.ALL_DIRECTORIES where DIRECTORY_NAME = ?", name);
            update(h2, "insert into SYS.ALL_DIRECTORIES values (?, ?)", name, p.next().text);
        } else if (!kind.equals("package")) {
            throw error("ORA-00901: invalid CREATE command");
        }
    }

    private static void drop(Connection h2, String owner, String name) throws SQLException {
        update(h2, "delete from SYS.ALL_PROCEDURES where OWNER = ? and OBJECT_NAME = ?", owner, name);
        update(h2, "delete from SYS.ALL_ARGUMENTS where OWNER = ? and (OBJECT_NAME = ? or PACKAGE_NAME = ?)", owner, name, name);
        update(h2, "delete from SYS.ALL_SOURCE where OWNER = ? and NAME = ?", owner, name);
    }

    /**
     * Records the parameters of the procedure that the parser stands at.
     */
    private static void arguments(Connection h2, String owner, String proc, String pkg, Parser p) throws SQLException {
        int position = 0;
        for (Param param : params(p)) {
            // TYPE_OWNER, TYPE_NAME, DATA_PRECISION, DATA_LENGTH and DATA_SCALE are always null
            // here, unlike Oracle, which fills them where the type has them, such as TYPE_NAME for
            // a PL/SQL table.
            update(h2, "insert into SYS.ALL_ARGUMENTS values (?, ?, ?, ?, ?, ?, null, null, null, null, null)",
                    owner, proc, pkg, param.name, ++position, param.table ? "PL/SQL TABLE" : param.type);
        }
    }

    /**
     * A procedure's parameters: name [IN] [OUT] type [DEFAULT|:= value].
     */
    private static List<Param> params(Parser p) throws SQLException {
        List<Param> params = new ArrayList<Param>();
        if (p.accept("(")) {
            do {
                Param param = new Param(p.name().toUpperCase(Locale.ROOT));
                param.in = !p.peek("out");
                p.accept("in");
                param.out = p.accept("out");
                p.accept("nocopy");
                param.type = p.name().toUpperCase(Locale.ROOT);
                // A parameter counts as a PL/SQL table only when its type name ends in _ARR or
                // _TABLE, unlike Oracle, which goes by the declared type. A collection type named
                // otherwise is taken as a scalar and then fails the String[] check when it is
                // called.
                param.table = param.type.endsWith("_ARR") || param.type.endsWith("_TABLE");
                if (p.accept("(")) {
                    p.skipTo(")");
                }
                if (p.accept("default") || p.accept(":=")) {
                    param.defaultAt = p.at;
                    p.skipExpression();
                }
                params.add(param);
            } while (p.accept(","));
            p.expect(")");
        }
        return params;
    }

    private static String[] owner(String name, String owner) {
        String[] parts = name.toUpperCase(Locale.ROOT).split("\\.");
        return parts.length == 2 ? parts : new String[] { owner, parts[0] };
    }

    private static void update(Connection h2, String sql, Object... values) throws SQLException {
        PreparedStatement stmt = h2.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    private static String query(Connection h2, String sql, Object... values) throws SQLException {
        PreparedStatement stmt = h2.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            stmt.close();
        }
    }

    static SQLException error(String message) {
        return new SQLException("ORA-06550: line 1, column 1:\n" + message, "65000", 6550);
    }

    private static final class Param {
        Param(String name) {
            this.name = name;
        }

        final String name;
        String type;
        boolean in = true;
        boolean out;
        boolean table;
        int defaultAt = -1;
    }

    /**
     * Where an OUT value goes: a bind, or a variable.
     */
    private static final class Target {
        Target(Integer bind, String variable) {
            this.bind = bind;
            this.variable = variable;
        }

        final Integer bind;
        final String variable;
    }

    /**
     * An argument: its name when given with =>, its value and where an OUT value goes.
     */
    private static final class Arg {
        Arg(String name, Object value, Target target) {
            this.name = name;
            this.value = value;
            this.target = target;
        }

        final String name;
        final Object value;
        final Target target;
    }

    /**
     * Runs statements.
     */
    private static final class Run {

        Run(Connection h2, Session session, Map<Integer, Object> in, Map<Integer, Object> out) {
            this.h2 = h2;
            this.session = session;
            this.in = in;
            this.out = out;
        }

        /**
         * [DECLARE decls] BEGIN statements END; the declarations may come before BEGIN without
         * DECLARE, as in a procedure.
         */
        void block(Parser p, Map<String, Object> vars, Map<String, Object> outs) throws SQLException {
            p.accept("declare");
            while (!p.accept("begin")) {
                String name = p.name().toLowerCase(Locale.ROOT);
                p.skipTo(";", ":=");
                vars.put(name, p.accept(":=") ? expression(p, vars) : null);
                p.accept(";");
            }
            while (!p.accept("end")) {
                statement(p, vars);
            }
        }

        private void statement(Parser p, Map<String, Object> vars) throws SQLException {
            if (p.accept("commit")) {
                h2.commit();
            } else if (p.accept("rollback")) {
                h2.rollback();
            } else if (p.accept("null")) {
                // nothing
            } else if (p.peek("insert") || p.peek("update") || p.peek("delete")) {
                dml(p, vars);
                return;
            } else if (p.peek("?")) {
                int bind = p.next().bind;
                p.expect(":=");
                out.put(bind, expression(p, vars));
            } else {
                String name = p.name();
                if (p.accept(":=")) {
                    vars.put(name.toLowerCase(Locale.ROOT), expression(p, vars));
                } else {
                    call(name, args(p, vars), vars);
                }
            }
            p.expect(";");
        }

        /**
         * SQL handed on to H2, with the variables it names bound.
         */
        private void dml(Parser p, Map<String, Object> vars) throws SQLException {
            StringBuilder sql = new StringBuilder();
            List<Object> values = new ArrayList<Object>();
            for (Token t = p.next(); !t.text.equals(";") || t.string; t = p.next()) {
                if (t.string) {
                    sql.append('\'').append(t.text.replace("'", "''")).append('\'');
                } else if (t.word && vars.containsKey(t.lower)) {
                    Object value = vars.get(t.lower);
                    sql.append('?');
                    values.add(value instanceof String[] ? Arrays.toString((String[]) value) : value);
                } else if (t.text.equals("?")) {
                    sql.append('?');
                    values.add(in.get(t.bind));
                } else {
                    sql.append(t.text);
                }
                sql.append(' ');
            }
            update(h2, sql.toString(), values.toArray());
        }

        private List<Arg> args(Parser p, Map<String, Object> vars) throws SQLException {
            List<Arg> args = new ArrayList<Arg>();
            if (p.accept("(")) {
                if (!p.accept(")")) {
                    do {
                        String name = null;
                        if (p.peekAt(1, "=>")) {
                            name = p.name().toUpperCase(Locale.ROOT);
                            p.expect("=>");
                        }
                        Target target = null;
                        if (p.peek("?") && (p.peekAt(1, ",") || p.peekAt(1, ")"))) {
                            target = new Target(p.peekToken().bind, null);
                        } else if (p.peekToken().word && vars.containsKey(p.peekToken().lower) && (p.peekAt(1, ",") || p.peekAt(1, ")"))) {
                            target = new Target(null, p.peekToken().lower);
                        }
                        args.add(new Arg(name, expression(p, vars), target));
                    } while (p.accept(","));
                    p.expect(")");
                }
            }
            return args;
        }

        private Object expression(Parser p, Map<String, Object> vars) throws SQLException {
            Object value = primary(p, vars);
            while (p.accept("||")) {
                Object more = primary(p, vars);
                value = text(value) + text(more);
            }
            return value;
        }

        private Object primary(Parser p, Map<String, Object> vars) throws SQLException {
            Token t = p.next();
            if (t.string) {
                return t.text;
            } else if (t.number) {
                return new BigDecimal(t.text);
            } else if (t.text.equals("?")) {
                return in.get(t.bind);
            } else if (t.text.equals("(")) {
                Object value = expression(p, vars);
                p.expect(")");
                return value;
            } else if (t.lower.equals("null")) {
                return null;
            } else if (t.lower.equals("true") || t.lower.equals("false")) {
                return Boolean.valueOf(t.lower);
            } else if (t.lower.equals("case")) {
                Object result = null;
                boolean chosen = false;
                // Every WHEN condition and result, and the ELSE result, is evaluated even after a
                // branch is chosen, unlike PL/SQL, where CASE stops at the first true condition.
                // Only the searched form is read, so CASE x WHEN ... fails here with PLS-00103 at
                // the expected END.
                while (p.accept("when")) {
                    Object test = expression(p, vars);
                    p.expect("then");
                    Object value = expression(p, vars);
                    if (!chosen && Boolean.TRUE.equals(test)) {
                        result = value;
                        chosen = true;
                    }
                }
                if (p.accept("else")) {
                    Object value = expression(p, vars);
                    result = chosen ? result : value;
                }
                p.expect("end");
                return result;
            }
            p.at--;
            String name = p.name().toLowerCase(Locale.ROOT);
            String variable = name.endsWith(".count") ? name.substring(0, name.length() - 6) : name;
            if (vars.containsKey(variable)) {
                Object value = vars.get(variable);
                if (name.endsWith(".count")) {
                    return value == null ? 0 : ((String[]) value).length;
                }
                if (p.accept("(")) {
                    int index = ((Number) number(expression(p, vars))).intValue();
                    p.expect(")");
                    String[] table = (String[]) value;
                    if (table == null || index < 1 || index > table.length) {
                        throw new SQLException("ORA-01403: no data found", "02000", 1403);
                    }
                    return table[index - 1];
                }
                return value;
            }
            return function(name, args(p, vars));
        }

        /**
         * The Web Toolkit's functions, and those of SQL that procedures use.
         */
        private Object function(String name, List<Arg> args) throws SQLException {
            if (name.equals("owa_util.get_cgi_env")) {
                return session.cgi.get(text(value(args, 0, "PARAM_NAME", null)).toUpperCase(Locale.ROOT));
            } else if (name.equals("wpg_docload.is_file_download")) {
                return session.download != null;
            } else if (name.equals("htp.get_page")) {
                return new CLOB(session.page.toString());
            } else if (name.equals("dbms_session.unique_session_id")) {
                return Integer.toHexString(System.identityHashCode(session)).toUpperCase(Locale.ROOT);
            } else if (name.equals("bfilename")) {
                String path = query(h2, "select DIRECTORY_PATH from SYS.ALL_DIRECTORIES where DIRECTORY_NAME = ?", text(value(args, 0, "DIRECTORY", null)).toUpperCase(Locale.ROOT));
                if (path == null) {
                    throw new SQLException("ORA-22285: non-existent directory or file for FILEOPEN operation", "22285", 22285);
                }
                return new BFILE(new File(path, text(value(args, 1, "FILENAME", null))));
            } else if (name.equals("utl_raw.cast_to_raw")) {
                // The text is always converted as UTF-8, unlike Oracle, which uses the database
                // character set.
                return new BLOB(text(value(args, 0, "C", null)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } else if (name.equals("upper")) {
                Object value = value(args, 0, "CHAR", null);
                return value == null ? null : text(value).toUpperCase(Locale.ROOT);
            }
            throw error("PLS-00201: identifier '" + name.toUpperCase(Locale.ROOT) + "' must be declared");
        }

        /**
         * A Web Toolkit procedure, or a procedure of the database.
         */
        private void call(String name, List<Arg> args, Map<String, Object> vars) throws SQLException {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("owa.init_cgi_env")) {
                // The first argument, num_params, is never read, and the count comes from the
                // length of the name array, unlike Oracle, where num_params gives the number of
                // entries taken.
                String[] names = (String[]) value(args, 1, "PARAM_NAME", new String[0]);
                String[] values = (String[]) value(args, 2, "PARAM_VAL", new String[0]);
                session.cgi.clear();
                for (int i = 0; i < names.length; i++) {
                    session.cgi.put(names[i].toUpperCase(Locale.ROOT), values[i]);
                }
            } else if (lower.equals("htp.init")) {
                session.page.setLength(0);
                session.started = false;
                session.download = null;
            } else if (lower.equals("htp.p") || lower.equals("htp.print") || lower.equals("htp.prn")) {
                if (!session.started) {
                    session.page.append("Content-type: text/html; charset=UTF-8\n\n");
                    session.started = true;
                }
                session.page.append(text(value(args, 0, "CBUF", null))).append(lower.equals("htp.prn") ? "" : "\n");
            } else if (lower.equals("owa_util.mime_header")) {
                String charset = (String) value(args, 2, "CCHARSET", null);
                header("Content-type: " + value(args, 0, "CCONTENT_TYPE", "text/html") + (charset == null ? "" : "; charset=" + charset), args, 1);
            } else if (lower.equals("owa_util.redirect_url")) {
                header("Location: " + value(args, 0, "CURL", null), args, 1);
            } else if (lower.equals("owa_util.status_line")) {
                Object reason = value(args, 1, "CREASON", null);
                header("Status: " + number(value(args, 0, "NSTATUS", null)) + (reason == null ? "" : " " + reason), args, 2);
            } else if (lower.equals("owa_util.http_header_close")) {
                session.page.append('\n');
            } else if (lower.equals("wpg_docload.download_file")) {
                session.download = value(args, 0, "P_BLOB", null);
                // Only a BLOB or BFILE is accepted here, so a file name given as text raises
                // PLS-00306, unlike Oracle, whose download_file also has a form that takes a file
                // name.
                if (!(session.download instanceof BLOB || session.download instanceof BFILE)) {
                    session.download = null;
                    throw error("PLS-00306: wrong number or types of arguments in call to 'DOWNLOAD_FILE'");
                }
            } else if (lower.equals("wpg_docload.get_download_file")) {
                put(args.get(0).target, session.download instanceof BFILE ? "F" : session.download == null ? null : "B", vars);
            } else if (lower.equals("wpg_docload.get_download_blob") || lower.equals("wpg_docload.get_download_bfile")) {
                put(args.get(0).target, session.download, vars);
            } else {
                procedure(name, args, vars);
            }
        }

        /**
         * A header line, and the blank line that closes the headers unless bclose_header is false.
         */
        private void header(String line, List<Arg> args, int closeAt) {
            session.started = true;
            session.page.append(line).append('\n');
            if (!Boolean.FALSE.equals(value(args, closeAt, "BCLOSE_HEADER", Boolean.TRUE))) {
                session.page.append('\n');
            }
        }

        /**
         * Finds the procedure, directly or through a synonym, binds its parameters and runs its
         * body.
         */
        private void procedure(String name, List<Arg> args, Map<String, Object> vars) throws SQLException {
            String user = sysContext(h2, null, null);
            String[] parts = name.toUpperCase(Locale.ROOT).split("\\.");
            String[] found = find(parts, user);
            if (found == null) {
                String target = query(h2, "select TABLE_OWNER || '.' || TABLE_NAME from SYS.ALL_SYNONYMS where OWNER in (?, 'PUBLIC') and SYNONYM_NAME = ? order by case when OWNER = 'PUBLIC' then 1 else 0 end", user, parts[0]);
                if (target != null) {
                    String[] resolved = (target + (parts.length > 1 ? "." + parts[parts.length - 1] : "")).split("\\.");
                    found = find(resolved, user);
                }
            }
            if (found == null) {
                throw error("PLS-00201: identifier '" + name.toUpperCase(Locale.ROOT) + "' must be declared");
            }
            Parser p = new Parser(query(h2, "select TEXT from SYS.ALL_SOURCE where OWNER = ? and NAME = ?", found[0], found[1]));
            p.skipTo("procedure");
            if (found[2] != null) {
                while (!p.name().equalsIgnoreCase(found[2])) {
                    p.skipTo("procedure");
                }
            } else {
                p.name();
            }
            List<Param> params = params(p);
            Map<String, Object> locals = new HashMap<String, Object>();
            Map<String, Target> targets = new LinkedHashMap<String, Target>();
            int positional = 0;
            for (Arg arg : args) {
                Param param = null;
                for (Param candidate : params) {
                    if (arg.name == null ? params.indexOf(candidate) == positional : candidate.name.equals(arg.name)) {
                        param = candidate;
                    }
                }
                positional++;
                if (param == null || param.table != arg.value instanceof String[]) {
                    throw error("PLS-00306: wrong number or types of arguments in call to '" + found[found[2] == null ? 1 : 2] + "'");
                }
                locals.put(param.name.toLowerCase(Locale.ROOT), arg.value);
                if (param.out) {
                    targets.put(param.name.toLowerCase(Locale.ROOT), arg.target);
                }
            }
            for (Param param : params) {
                if (!locals.containsKey(param.name.toLowerCase(Locale.ROOT))) {
                    if (param.defaultAt == -1 && param.in) {
                        throw error("PLS-00306: wrong number or types of arguments in call to '" + found[found[2] == null ? 1 : 2] + "'");
                    }
                    int at = p.at;
                    p.at = Math.max(param.defaultAt, 0);
                    locals.put(param.name.toLowerCase(Locale.ROOT), param.defaultAt == -1 ? null : expression(p, locals));
                    p.at = at;
                }
            }
            if (!p.accept("is")) {
                p.expect("as");
            }
            block(p, locals, locals);
            for (Map.Entry<String, Target> target : targets.entrySet()) {
                put(target.getValue(), locals.get(target.getKey()), vars);
            }
        }

        /**
         * {owner, object, procedure of the package or null} of [owner.]proc or
         * [owner.]package.proc, or null.
         */
        private String[] find(String[] parts, String user) throws SQLException {
            List<String[]> tries = new ArrayList<String[]>();
            if (parts.length == 1) {
                tries.add(new String[] { user, parts[0], null });
            } else if (parts.length == 2) {
                tries.add(new String[] { user, parts[0], parts[1] });
                tries.add(new String[] { parts[0], parts[1], null });
            } else if (parts.length == 3) {
                tries.add(parts);
            }
            for (String[] t : tries) {
                String found = t[2] == null
                        ? query(h2, "select OWNER from SYS.ALL_PROCEDURES where OWNER = ? and OBJECT_NAME = ? and PROCEDURE_NAME is null", t[0], t[1])
                        : query(h2, "select OWNER from SYS.ALL_PROCEDURES where OWNER = ? and OBJECT_NAME = ? and PROCEDURE_NAME = ?", t[0], t[1], t[2]);
                if (found != null) {
                    return t;
                }
            }
            return null;
        }

        private void put(Target target, Object value, Map<String, Object> vars) {
            if (target != null && target.bind != null) {
                out.put(target.bind, value);
            } else if (target != null) {
                vars.put(target.variable, value);
            }
        }

        private final Connection h2;
        private final Session session;
        private final Map<Integer, Object> in;
        private final Map<Integer, Object> out;
    }

    /**
     * The argument at the position, or of that name, or the default.
     */
    private static Object value(List<Arg> args, int position, String name, Object otherwise) {
        for (int i = 0; i < args.size(); i++) {
            Arg arg = args.get(i);
            if (arg.name == null ? i == position : arg.name.equals(name)) {
                return arg.value;
            }
        }
        return otherwise;
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    private static Object number(Object value) throws SQLException {
        try {
            return value instanceof Number ? value : new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            throw new SQLException("ORA-06502: PL/SQL: numeric or value error", "22000", 6502);
        }
    }

    private static final class Token {
        Token(String text, boolean string, boolean number, boolean word, int bind) {
            this.text = text;
            this.lower = text.toLowerCase(Locale.ROOT);
            this.string = string;
            this.number = number;
            this.word = word;
            this.bind = bind;
        }

        final String text;
        final String lower;
        final boolean string;
        final boolean number;
        final boolean word;
        final int bind;
    }

    /**
     * The tokens of PL/SQL text, comments left out, and a position among them.
     */
    private static final class Parser {

        Parser(String sql) {
            Matcher m = TOKEN.matcher(sql);
            int binds = 0;
            while (m.find()) {
                if (m.group(1) != null) {
                    tokens.add(new Token(m.group(1).substring(1, m.group(1).length() - 1).replace("''", "'"), true, false, false, 0));
                } else if (m.group(2) != null) {
                    tokens.add(new Token(m.group(2), false, true, false, 0));
                } else if (m.group(3) != null) {
                    tokens.add(new Token(m.group(3), false, false, true, 0));
                } else if (m.group(4) != null) {
                    // The quotes are dropped and the token becomes an ordinary word that is
                    // case-folded like any other. A quoted identifier therefore loses its case
                    // here, unlike Oracle, where a quoted name keeps it.
                    tokens.add(new Token(m.group(4).substring(1, m.group(4).length() - 1), false, false, true, 0));
                } else if (m.group(5) != null) {
                    String op = m.group(5);
                    tokens.add(new Token(op, false, false, false, op.equals("?") ? ++binds : 0));
                }
            }
        }

        Token next() throws SQLException {
            if (at >= tokens.size()) {
                throw error("PLS-00103: Encountered the symbol \"end-of-file\"");
            }
            return tokens.get(at++);
        }

        Token peekToken() throws SQLException {
            Token t = next();
            at--;
            return t;
        }

        boolean peek(String text) {
            return peekAt(0, text);
        }

        boolean peekAt(int offset, String text) {
            return at + offset < tokens.size() && tokens.get(at + offset).lower.equals(text) && !tokens.get(at + offset).string;
        }

        boolean accept(String text) {
            if (peek(text)) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String text) throws SQLException {
            if (!accept(text)) {
                throw error("PLS-00103: Encountered the symbol \"" + (at < tokens.size() ? tokens.get(at).text : "end-of-file") + "\" when expecting \"" + text + "\"");
            }
        }

        String word() throws SQLException {
            Token t = next();
            if (!t.word) {
                throw error("PLS-00103: Encountered the symbol \"" + t.text + "\"");
            }
            return t.lower;
        }

        /**
         * A name with its dotted parts.
         */
        String name() throws SQLException {
            StringBuilder name = new StringBuilder(next().text);
            while (peek(".")) {
                at++;
                name.append('.').append(next().text);
            }
            return name.toString();
        }

        /**
         * Moves past the next of the words at the same depth of parentheses; false at the end.
         */
        boolean skipTo(String... words) {
            int depth = 0;
            while (at < tokens.size()) {
                Token t = tokens.get(at);
                if (depth == 0 && !t.string && Arrays.asList(words).contains(t.lower)) {
                    if (!t.lower.equals(":=")) {
                        at++;
                    }
                    return true;
                }
                depth += t.text.equals("(") ? 1 : t.text.equals(")") ? -1 : 0;
                if (depth < 0) {
                    return false;
                }
                at++;
            }
            return false;
        }

        /**
         * Moves past a default value, to the next , or ) of its parameter list.
         */
        void skipExpression() {
            int depth = 0;
            while (at < tokens.size()) {
                String text = tokens.get(at).string ? "" : tokens.get(at).text;
                if (depth == 0 && (text.equals(",") || text.equals(")"))) {
                    return;
                }
                depth += text.equals("(") ? 1 : text.equals(")") ? -1 : 0;
                at++;
            }
        }

        private final List<Token> tokens = new ArrayList<Token>();
        private int at;

        private static final Pattern TOKEN = Pattern.compile(
                "--[^\\n]*|/\\*.*?\\*/|('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_$#]*)|(\"[^\"]*\")|(:=|=>|\\|\\||[?;(),.=<>*+/-])",
                Pattern.DOTALL);
    }

    private StandInPlsql() {
    }

    private static final Pattern PLSQL = Pattern.compile(
            "\\s*(begin|declare|create\\s+(or\\s+replace\\s+)?(procedure|package|(public\\s+)?synonym|directory))\\b",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern UNIT = Pattern.compile("\\s*(begin|declare|create\\s+(or\\s+replace\\s+)?(procedure|package))\\b", Pattern.CASE_INSENSITIVE);

    /**
     * USER_PROCEDURES keeps the OWNER column of ALL_PROCEDURES, unlike Oracle's USER_PROCEDURES,
     * which has no OWNER column.
     */
    private static final String[] DICTIONARY = {
        "create schema if not exists SYS",
        "create table if not exists SYS.ALL_PROCEDURES (OWNER varchar(128), OBJECT_NAME varchar(128), PROCEDURE_NAME varchar(128))",
        "create table if not exists SYS.ALL_SYNONYMS (OWNER varchar(128), SYNONYM_NAME varchar(128), TABLE_OWNER varchar(128), TABLE_NAME varchar(128))",
        "create table if not exists SYS.ALL_ARGUMENTS (OWNER varchar(128), OBJECT_NAME varchar(128), PACKAGE_NAME varchar(128), ARGUMENT_NAME varchar(128), "
                + "POSITION int, DATA_TYPE varchar(128), TYPE_OWNER varchar(128), TYPE_NAME varchar(128), DATA_PRECISION int, DATA_LENGTH int, DATA_SCALE int)",
        "create table if not exists SYS.ALL_SOURCE (OWNER varchar(128), NAME varchar(128), TYPE varchar(30), TEXT clob)",
        "create table if not exists SYS.ALL_DIRECTORIES (DIRECTORY_NAME varchar(128), DIRECTORY_PATH varchar(4000))",
        "create view if not exists PUBLIC.USER_PROCEDURES as select * from SYS.ALL_PROCEDURES where OWNER = CURRENT_USER",
        "create view if not exists PUBLIC.USER_SYNONYMS as select SYNONYM_NAME, TABLE_OWNER, TABLE_NAME from SYS.ALL_SYNONYMS where OWNER = CURRENT_USER",
        "create view if not exists PUBLIC.ALL_ARGUMENTS as select * from SYS.ALL_ARGUMENTS",
        "create alias if not exists SYS_CONTEXT for 'oracle.jdbc.StandInPlsql.sysContext'",
    };
}
