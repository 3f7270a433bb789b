/*
 * Runs a form session from text commands. main echoes each non-blank line that does not start with
 * # and hands it to execute, which splits it into words with TOKEN, lets run dispatch on the first
 * word and prints any runtime failure instead of stopping. The view field is the state all
 * commands share: open replaces it, and after every command, failed or not, it moves to the view's
 * active view, so a form shown from the current one receives the next commands. Commands that use
 * the view fail until an open has run; new, list, user and sql do not need one. Typed values go
 * through value(), which picks String, Boolean, Long, BigDecimal or Date.
 */
package kd.bos.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

/**
 * The host's user interface (a stand-in for the platform's client): started with no form or with a
 * form id, it reads a user's acts from standard input, one a line, and prints what the view shows.
 * Values: {@code "text"} stays text, whole numbers are Long, {@code 2026-03-02} is a date,
 * {@code true}/{@code false} are Boolean; a base-data field takes the id of the object it refers to.
 */
public class FormConsole {

    /**
     * A word is a run of non-space characters in which double-quoted parts may hold spaces, and
     * the quotes are kept for value() to see: set name "a b" 2 gives the four words set, name, "a
     * b" and 2, and x="a b" stays one word.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+");

    private final PrintStream out;
    /**
     * Null until the first open; the target of every command that works on a form.
     */
    private FormView view;

    public FormConsole(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // Autoflush is on, so each printed line appears at once, and the text is UTF-8 whatever
        // the platform default is.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        FormConsole console = new FormConsole(out);
        // Command-line arguments become one open line, so starting with bill1 pk=5 is the same as
        // typing open bill1 pk=5 first.
        if (args.length > 0) {
            console.execute("open " + String.join(" ", args));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Skipped lines are not echoed; each line that runs is echoed with "> " so the view's
            // output follows the command that caused it.
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.println("> " + line.trim());
                console.execute(line);
            }
        }
    }

    /**
     * An empty or all-space line leaves words empty, so words.get(0) throws and the error is
     * printed like any other failure.
     */
    public void execute(String line) {
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group());
        }
        try {
            run(words.get(0), words.subList(1, words.size()));
        } catch (KDBizException e) {
            out.println("  error: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        // This runs after failures too, so a dialog opened before a command failed still becomes
        // the target.
        if (view != null) {
            view = view.getActiveView();
        }
    }

    /**
     * args holds the words after the command; a missing argument throws IndexOutOfBoundsException,
     * which execute prints.
     */
    private void run(String command, List<String> args) {
        switch (command) {
            case "user":
                // user <id> [org]: the org must be a whole number or parsing throws.
                RequestContext.get().setUserId(args.get(0));
                if (args.size() > 1) {
                    RequestContext.get().setOrgId(Long.parseLong(args.get(1)));
                }
                break;
            case "new":
                // new builds the object straight from the entity type, with no view and so no form
                // plug-ins, and stores it. +items adds a row to items, items.qty=2 sets qty on
                // that entry's current row, and name="A" sets a head field through the model; new
                // order +items items.qty=2 gives one row whose qty is Long 2, or BigDecimal 2
                // where qty is declared decimal.
                FormDataModel model = new FormDataModel(FormMetadata.get(args.get(0)).getDataEntityType());
                for (String pair : args.subList(1, args.size())) {
                    if (pair.startsWith("+")) {
                        model.createNewEntryRow(pair.substring(1));
                        continue;
                    }
                    // A pair with no = and no leading + makes indexOf return -1 and substring
                    // throw, so nothing is saved.
                    String key = pair.substring(0, pair.indexOf('='));
                    if (key.contains(".")) {
                        // The key splits at its first dot: a.b.c is field b.c of entry a.
                        String entryKey = key.substring(0, key.indexOf('.'));
                        String field = key.substring(key.indexOf('.') + 1);
                        Object fieldValue = value(pair.substring(pair.indexOf('=') + 1));
                        // For a base-data field the typed id is replaced by the stored object it
                        // names: items.material=7 stores what EntityStore.load gives for id 7.
                        String target = model.getDataEntityType().getBaseDataTarget(field);
                        model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey))
                                .set(field, target != null && fieldValue != null ? EntityStore.load(target, fieldValue)
                                        : model.getDataEntityType().isDecimal(field) && fieldValue instanceof Long ? new BigDecimal(fieldValue.toString()) : fieldValue);
                        continue;
                    }
                    model.setValue(key, value(pair.substring(pair.indexOf('=') + 1)));
                }
                // Prints whatever EntityStore.save returns for the new object.
                out.println("saved " + args.get(0) + " " + EntityStore.save(model.getDataEntity()));
                break;
            case "open":
                open(args);
                break;
            case "set":
                // set <field> <value> [row]: with a row and an entry field, the entry's current
                // row moves to that row before the value is set; without a row, -1 is passed.
                if (args.size() > 2 && view.getModel().getDataEntityType().getFieldEntry(args.get(0)) != null) {
                    ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(view.getModel().getDataEntityType().getFieldEntry(args.get(0)), Integer.parseInt(args.get(2)));
                }
                view.getModel().setValue(args.get(0), value(args.get(1)), args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "op":
                view.invokeOperation(args.get(0));
                break;
            case "click":
                view.click(args.get(0));
                break;
            case "close":
                view.close();
                break;
            case "return":
                // Hands the view the data built by returned(), as a closed dialog would.
                view.returnDataToParent(returned(args));
                break;
            case "select":
                // select <control> 0,2 passes the row indexes; a word that is not a whole number
                // throws.
                view.select(args.get(0), Arrays.stream(args.get(1).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                view.link(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                break;
            case "tab":
                view.tab(args.get(0), args.get(1));
                break;
            // Works only on a list view, otherwise the cast throws; the values stay text, split at
            // commas, and no value gives an empty list.
            case "filter":
                ((ListView) view).setFilterValue(args.get(0), args.size() > 1 ? Arrays.asList(args.get(1).split(",")) : new ArrayList<>());
                break;
            case "answer":
                // Any answer other than yes, in any case, counts as no.
                view.answer("yes".equalsIgnoreCase(args.get(0)));
                break;
            case "f7":
                view.f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                break;
            case "pick":
                // pick alone passes no rows.
                view.pick(args.isEmpty() ? new int[0] : Arrays.stream(args.get(0).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "upload":
                upload(args.get(0));
                break;
            case "show":
                show(args);
                break;
            case "state":
                // For key#x the control is looked up by the part before #, while visibility and
                // enablement are asked of the whole key; a tab page also shows its text.
                for (String key : args.get(0).split(",")) {
                    Object control = view.getControl(key.contains("#") ? key.substring(0, key.indexOf('#')) : key);
                    out.println("  " + key + ": " + (view.isVisible(key) ? "shown" : "hidden") + ", " + (view.isEnable(key) ? "enabled" : "disabled")
                            + (control instanceof TabPage ? ", " + ((TabPage) control).getText() : ""));
                }
                break;
            case "list":
                // No filter and no order: every stored row of the entity, printed with the given
                // fields or with all.
                for (DynamicObject row : EntityStore.query(args.get(0), null, null)) {
                    out.println("  " + text(row, args.size() > 1 ? Arrays.asList(args.get(1).split(",")) : null));
                }
                break;
            case "detail":
                view.viewDetail(args.get(0));
                break;
            case "expand":
                // getControl is cast to TreeView here, so a control of another kind throws
                // ClassCastException.
                view.<TreeView>getControl(args.get(0)).expandNode(args.get(1));
                break;
            case "node":
                view.<TreeView>getControl(args.get(0)).clickNode(args.get(1));
                break;
            case "search":
                // The remaining words are joined with spaces and one leading and one trailing
                // quote removed: search s "a b" enters a b.
                view.<Search>getControl(args.get(0)).enter(String.join(" ", args.subList(1, args.size())).replaceAll("^\"|\"$", ""));
                break;
            case "sql":
                sql(String.join(" ", args));
                break;
            default:
                out.println("unknown command: " + command);
        }
    }

    private void open(List<String> args) {
        String formId = args.get(0);
        // A bill form gets a BillShowParameter so that pk can be set; pk on any other form fails
        // the cast.
        FormShowParameter parameter = "bill".equals(FormMetadata.get(formId).getFormType())
                ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        boolean child = false;
        for (String pair : args.subList(1, args.size())) {
            String key = pair.substring(0, pair.indexOf('='));
            String raw = pair.substring(pair.indexOf('=') + 1);
            // Pairs run in order, so pk=5 sets EDIT and a later status=... replaces it.
            if (key.equals("pk")) {
                ((BillShowParameter) parameter).setPkId(value(raw));
                parameter.setStatus(OperationStatus.EDIT);
            } else if (key.equals("child") && view != null) {
                child = Boolean.parseBoolean(raw);
            } else if (key.equals("status")) {
                parameter.setStatus(OperationStatus.valueOf(raw.toUpperCase(Locale.ROOT)));
            } else {
                // Other keys, and child while no view is open, become custom parameters with typed
                // values: count=3 stores Long 3.
                parameter.setCustomParam(key, value(raw));
            }
        }
        if (child) {
            // A child form is shown by the current view instead of replacing it; execute then
            // moves to whatever view is active.
            view.showForm(parameter);
        } else {
            // Each line the view reports is printed indented by two spaces.
            view = FormView.open(parameter, line -> out.println("  " + line));
        }
    }

    private void sql(String statement) {
        // Every statement goes to the sys route with no parameters; each result row prints as
        // column=value pairs, values read as strings and columns counted from 1.
        DB.query(new DBRoute("sys"), statement, null, (ResultSetHandler<Void>) rs -> {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    row.append(i == 1 ? "" : ", ").append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getString(i));
                }
                out.println("  " + row);
            }
            return null;
        });
    }

    /** As the platform's upload control: the file goes to the file store and its url to the page cache. */
    private void upload(String file) {
        Path path = Paths.get(file);
        // The stored path holds the current time in milliseconds and the file name; the url the
        // store returns is what the page cache gets under uploadfileurl.
        try (InputStream in = Files.newInputStream(path)) {
            String url = FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(path.getFileName().toString(), "/upload/" + System.currentTimeMillis() + "/" + path.getFileName(), in));
            view.getPageCache().put("uploadfileurl", url);
            out.println("  uploaded " + url);
        } catch (IOException e) {
            // Made unchecked so that execute prints it as an error.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * What a dialog whose own plug-in is not in this project returns: ids, or rows of {@code key=id,id};
     * {@code {key=value,...}} one map, {@code one <id>} one id.
     */
    private static Object returned(List<String> args) {
        // {a=1,b="x"} gives a map whose values go through value(): a is Long 1 and b is the text
        // x; a pair without = throws.
        if (args.get(0).startsWith("{") && args.get(0).endsWith("}")) {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            for (String pair : args.get(0).substring(1, args.get(0).length() - 1).split(",")) {
                map.put(pair.substring(0, pair.indexOf('=')), value(pair.substring(pair.indexOf('=') + 1)));
            }
            return map;
        }
        // one 5 returns the single value Long 5.
        if ("one".equals(args.get(0))) {
            return value(args.get(1));
        }
        // Otherwise the ids stay text: 3,4 gives the list "3","4", and id=3,4 gives two maps,
        // {id=3} and {id=4}, with text values.
        String ids = args.get(0).contains("=") ? args.get(0).substring(args.get(0).indexOf('=') + 1) : args.get(0);
        List<Object> data = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (args.get(0).contains("=")) {
                java.util.HashMap<String, String> row = new java.util.HashMap<>();
                row.put(args.get(0).substring(0, args.get(0).indexOf('=')), id);
                data.add(row);
            } else {
                data.add(id);
            }
        }
        return data;
    }

    private void show(List<String> args) {
        DynamicObject data = view.getModel().getDataEntity();
        // The checks go in order: a custom parameter of that name wins, then a label's text, then
        // head fields, and an entry only last.
        if (!args.isEmpty() && view.getFormShowParameter().getCustomParam(args.get(0)) != null) {
            out.println("  " + args.get(0) + ": " + view.getFormShowParameter().getCustomParam(args.get(0)));
            return;
        }
        if (!args.isEmpty() && view.getControl(args.get(0)) instanceof Label) {
            out.println("  " + args.get(0) + ": " + view.<Label>getControl(args.get(0)).getText());
            return;
        }
        // No args prints every head property; a word that is not an entry is read as a comma list
        // of head fields.
        if (args.isEmpty() || view.getModel().getDataEntityType().findEntry(args.get(0)) == null) {
            out.println("  " + text(data, args.isEmpty() ? null : Arrays.asList(args.get(0).split(","))));
            return;
        }
        // show items qty,price prints a count line, then each row as #index with its fields and
        // any tree-grid marks.
        List<String> fields = args.size() > 1 ? Arrays.asList(args.get(1).split(",")) : null;
        DynamicObjectCollection rows = view.getModel().getEntryEntity(args.get(0));
        out.println("  " + args.get(0) + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            out.println("  #" + i + " " + text(rows.get(i), fields) + gridText(view.getControl(args.get(0)), i));
        }
    }

    /** What a tree grid shows of a row beside its values: its lock, its colour and its cell styles. */
    private static String gridText(Control grid, int row) {
        // A control that is not a tree grid, or no control, adds nothing.
        if (!(grid instanceof TreeEntryGrid)) {
            return "";
        }
        TreeEntryGrid tree = (TreeEntryGrid) grid;
        StringBuilder text = new StringBuilder();
        if (tree.isRowLock(row)) {
            text.append(" locked");
        }
        if (tree.getRowBackcolor(row) != null) {
            text.append(" ").append(tree.getRowBackcolor(row));
        }
        for (CellStyle style : tree.getCellStyles()) {
            // Only styles of this row that set a colour count, each as the field key, its fore
            // colour and "on" its back colour.
            if (style.getRow() == row && (style.getForeColor() != null || style.getBackColor() != null)) {
                text.append(" ").append(style.getFieldKey()).append(style.getForeColor() == null ? "" : " " + style.getForeColor())
                        .append(style.getBackColor() == null ? "" : " on " + style.getBackColor());
            }
        }
        // An empty result adds nothing, so rows with no marks print bare; otherwise the marks are
        // bracketed, as in " [locked qty ...]".
        return text.length() == 0 ? "" : " [" + text.toString().trim() + "]";
    }

    /**
     * A null field list means all property names of obj; each name prints as name=value, joined
     * with commas.
     */
    private static String text(DynamicObject obj, List<String> fields) {
        StringBuilder text = new StringBuilder();
        for (String name : fields != null ? fields : obj.getPropertyNames()) {
            Object value = obj.get(name);
            // A dotted name whose value is null and whose prefix is an entry lists that field
            // across the rows: items.qty on two rows prints items.qty=[2, 5], the qty= of each
            // row's text cut off.
            if (value == null && name.contains(".") && obj.get(name.substring(0, name.indexOf('.'))) instanceof DynamicObjectCollection) {
                List<String> values = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) obj.get(name.substring(0, name.indexOf('.')))) {
                    values.add(text(row, Arrays.asList(name.substring(name.indexOf('.') + 1))).replaceFirst("^[^=]*=", ""));
                }
                value = values;
            } else if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() != null
                    && ((DynamicObjectCollection) value).getDynamicObjectType().getBaseDataTarget("fbasedataid") != null) {
                // A collection whose rows refer to base data through fbasedataid prints the
                // referenced objects, each as its id with its caption as made below.
                List<String> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    refs.add(text(row, Arrays.asList("fbasedataid")).substring("fbasedataid=".length()));
                }
                value = refs;
            } else if (value instanceof DynamicObjectCollection) {
                // Any other collection prints only its row count.
                value = ((DynamicObjectCollection) value).size() + " rows";
            } else if (value instanceof DynamicObject) {
                // A referenced object prints as its key followed by its name, or its number when
                // name is null, in parentheses.
                DynamicObject ref = (DynamicObject) value;
                Object caption = ref.get("name") != null ? ref.get("name") : ref.get("number");
                value = ref.getPkValue() + (caption == null ? "" : "(" + caption + ")");
            } else if (value instanceof Date) {
                // Dates drop a midnight time: 2026-03-02 00:00:00 prints as 2026-03-02.
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value).replace(" 00:00:00", "");
            }
            text.append(text.length() == 0 ? "" : ", ").append(name).append('=').append(value);
        }
        return text.toString();
    }

    /**
     * The order of tests matters: "12" in quotes stays text, and a quoted word loses only its
     * outer quotes; a lone " has length 1 and is kept as it is.
     */
    private static Object value(String raw) {
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1);
        }
        if (raw.equals("true") || raw.equals("false")) {
            return Boolean.valueOf(raw);
        }
        // At most 18 digits follow the first, so every match fits in a long; 007 or a 20-digit
        // number stays text.
        if (raw.matches("-?(0|[1-9]\\d{0,17})")) {
            return Long.valueOf(raw);
        }
        // Needs digits on both sides of the point: 1.5 is a BigDecimal, while .5 and 1. stay text.
        if (raw.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(raw);
        }
        if (raw.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // Parsed at midnight in the default time zone; SimpleDateFormat is lenient by default,
            // so 2026-13-01 rolls into the next year instead of failing.
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(raw);
            } catch (ParseException e) {
                throw new IllegalArgumentException(raw, e);
            }
        }
        // Anything else, such as abc or the empty text after x=, stays text.
        return raw;
    }
}
