import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.mq.MQFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Example host: does the platform's part around the balance module. Reads commands from the file
 * named by the first argument, or from standard input:
 *
 * <pre>
 * # comment
 * load DIR                              load an application's entity files
 * sql STATEMENT                         run SQL on the module database
 * query SELECT ...                      print the rows of a query
 * var VAR SELECT ...                    $VAR then stands for the first column of the rows, comma-separated
 * new ENTITY [key=value ...]            start a record of an entity
 * entry ENTRYKEY [key=value ...]        add an entry row to that record
 * save [VAR]                            save the record through the ORM; $VAR then stands for its id
 * rule FILE                             save an update rule written as the rule template's JSON
 * op OPKEY ENTITY IDS [ENTRYIDS]        run a bill operation: its balance update goes through
 *                                       BalManager.doUpdate inside a transaction
 * reupdate cal|rollback RULEIDS IDS     recalculate or reverse bills under rules (BalManager.doReUpdate)
 * operate OPKEY ENTITY PKS              run an entity's operation with its plug-ins on saved records
 * call CLASS.METHOD [ARG ...]           call a public static API of the module; an ARG for an array of
 *                                       records is ENTITY:FIELDS (the entity's rows), one for a Collection,
 *                                       List or Set is comma-separated, @ is the last result
 * upgrade CLASS [DBKEY]                 run an upgrade service of the module
 * deliver                               deliver queued messages until the queues are idle
 * open FORM [edit|view PK] [KEY=VALUE ...]  open a form (new data unless a record PK is given) with
 *                                       custom parameters; the form a plug-in opens becomes the open one
 * list ENTITY                           open the list of an entity
 * select [GRID] ROWS                    select rows of the open list, or of an entry grid of the open form
 *                                       (ROWS 1-based: 1,3,5-8; none clears the selection)
 * edit ROW                              open a row of the open list in its form
 * set FIELD VALUE [ROW]                 set a field of the open form (ROW: 1-based entry row; count+1 adds one)
 * set GRID CONDITION                    set the condition of a filter grid, as JSON {"filterRow":[{"fieldName",
 *                                       "compareType","value":[...],"logic"}]}
 * click KEY                             click a toolbar item (and its operation), a control or a reference field (F7)
 * operate OPKEY                         run an operation on the open form, or on the open list's selected rows
 * answer Yes|No|OK|Cancel               answer the confirmation the open form asks
 * return [VALUE]                        close the open form handing VALUE back to the form that opened it
 * close                                 close the open form
 * show [KEY ...]                        print the open form's fields and entries, or the open list's rows
 * publish GROUP TASKID APPID [MODE]     publish a sub-task's TaskMsg (BalTaskUtil.publishTasks)
 * report FORM [key=value ...]           run a report form: its filter values (a list comma-separated)
 *                                       fill the report's parameter; print the rows of its data plug-in
 * </pre>
 *
 * IDS are comma-separated; $VAR anywhere in a line is replaced by the value saved under VAR; a VALUE in
 * quotes ('...') is text even when it looks like a number or a date.
 * {@link NegativeStockCheck} is an application's update plug-in that a balance table of the example
 * can be configured with.
 */
public class BalHost {

	/** Update plug-in of an application: prints the updated balances and refuses negative stock. */
	public static class NegativeStockCheck implements IBalanceUpdatePlugin {
		@Override
		public void afterUpdate(BalanceUpdateArgs args) {
			System.out.println("plug-in afterUpdate of rule " + args.getRule().getId());
			try (DataSet rows = args.getBalData4NegativeCheck("material", "warehouse", "qty")) {
				for (Row row : rows) {
					System.out.println("plug-in sees " + row.getString("material") + "/" + row.getString("warehouse")
							+ " qty " + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
					if (row.getBigDecimal("qty").signum() < 0) {
						throw new KDBizException("negative stock of " + row.getString("material"));
					}
				}
			}
		}
	}

	private final Map<String, String> vars = new HashMap<>();
	private DynamicObject current;
	private Object lastResult;

	public static void main(String[] args) throws Exception {
		BalHost host = new BalHost();
		try (BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0])
				: new InputStreamReader(System.in, "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					host.run(host.substitute(line));
				} catch (Exception e) {
					Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
					System.out.println("error: " + t);
				}
			}
		}
		MQFactory.awaitIdle(60000);
		System.exit(0);
	}

	private String substitute(String line) {
		List<String> names = new ArrayList<>(vars.keySet());
		names.sort((a, b) -> b.length() - a.length());
		for (String name : names) {
			line = line.replace("$" + name, vars.get(name));
		}
		return line;
	}

	private void run(String line) throws Exception {
		String[] words = line.split("\\s+");
		String rest = line.substring(words[0].length()).trim();
		switch (words[0]) {
		case "load":
			EntityMetadataCache.loadFolder(new File(rest));
			break;
		case "sql":
			DB.execute(DBRoute.meta, rest);
			break;
		case "query":
			print(rest);
			break;
		case "var":
			List<String> values = new ArrayList<>();
			try (DataSet rows = DB.queryDataSet("BalHost", DBRoute.meta, rest.substring(words[1].length()).trim())) {
				rows.forEach(row -> values.add(String.valueOf(row.get(0))));
			}
			vars.put(words[1], String.join(",", values));
			System.out.println(words[1] + " = " + vars.get(words[1]));
			break;
		case "new":
			current = BusinessDataServiceHelper.newDynamicObject(words[1]);
			setValues(current, words, 2);
			break;
		case "entry":
			setValues(current.getDynamicObjectCollection(words[1]).addNew(), words, 2);
			break;
		case "save":
			SaveServiceHelper.save(new DynamicObject[] {current});
			System.out.println("saved " + current.getPkValue());
			if (words.length > 1) {
				vars.put(words[1], String.valueOf(current.getPkValue()));
			}
			break;
		case "rule":
			String json = new String(java.nio.file.Files.readAllBytes(new File(rest).toPath()), "UTF-8");
			BalanceUpdateRuleWriter.save(new BalanceUpdateRuleTemplate().getMetadata(json, null));
			break;
		case "op":
			billOperation(words);
			break;
		case "reupdate":
			reUpdate(words);
			break;
		case "operate":
			if (words.length == 2) {
				form(words, rest);
				break;
			}
			Object[] pks = Arrays.stream(words[3].split(",")).map(pk -> pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk).toArray();
			OperationResult opResult = OperationServiceHelper.executeOperate(words[1], words[2], pks, OperateOption.create());
			System.out.println("operation " + words[1] + (opResult.isSuccess() ? " succeeded" : " failed")
					+ (opResult.getMessage() == null ? "" : ": " + opResult.getMessage()));
			break;
		case "call":
			call(words);
			break;
		case "open":
		case "list":
		case "select":
		case "edit":
		case "set":
		case "click":
		case "answer":
		case "return":
		case "close":
		case "show":
			form(words, rest);
			break;
		case "deliver":
			MQFactory.awaitIdle(60000);
			break;
		case "publish":
			TaskMsg msg = new TaskMsg(words[3], Long.parseLong(words[2]), words.length > 4 ? words[4] : null).setTaskGroup(words[1]);
			BalTaskUtil.publishTasks(Arrays.asList(msg));
			System.out.println("published " + msg + ": " + msg.isPubSuccess());
			break;
		case "upgrade":
			UpgradeResult result = ((IUpgradeService) Class.forName(words[1]).newInstance())
					.afterExecuteSqlWithResult("1.0", "1", words.length > 2 ? words[2] : "meta", "");
			System.out.println("upgrade " + (result.isSuccess() ? "succeeded" : "failed: " + result.getErrorInfo()));
			break;
		case "report":
			report(words);
			break;
		default:
			System.out.println("unknown command " + words[0]);
		}
	}

	/** What the user does on the open form or list. */
	private void form(String[] words, String rest) throws Exception {
		FormView view = FormView.current();
		if (view == null && !"open".equals(words[0]) && !"list".equals(words[0])) {
			System.out.println("no form is open");
			return;
		}
		switch (words[0]) {
		case "open":
		case "list":
			FormShowParameter param = new FormShowParameter();
			if ("list".equals(words[0])) {
				param = new ListShowParameter();
				((ListShowParameter) param).setBillFormId(words[1]);
			}
			param.setFormId(words[1]);
			int from = 2;
			if (words.length > 3 && words[2].matches("edit|view")) {
				param.setBillStatus("edit".equals(words[2]) ? BillOperationStatus.EDIT : BillOperationStatus.VIEW);
				param.setPkId(value(words[3]));
				from = 4;
			}
			for (int i = from; i < words.length; i++) {
				int eq = words[i].indexOf('=');
				param.setCustomParam(words[i].substring(0, eq), value(words[i].substring(eq + 1)));
			}
			FormView.show(param);
			break;
		case "select":
			boolean grid = words.length > 2;
			view.select(grid ? words[1] : null, rows(words.length > 1 ? words[words.length - 1] : ""));
			break;
		case "edit":
			((ListView) view).edit(Integer.parseInt(words[1]) - 1);
			break;
		case "set":
			if (view.getControl(words[1]) instanceof FilterGrid) {
				((FilterGrid) view.getControl(words[1])).SetValue(JSON.parseObject(rest.substring(words[1].length()), FilterCondition.class));
				break;
			}
			view.getModel().setValue(words[1], words[2], words.length > 3 ? Integer.parseInt(words[3]) - 1 : 0);
			break;
		case "click":
			view.click(words[1]);
			break;
		case "operate":
			view.invokeOperation(words[1]);
			break;
		case "answer":
			for (MessageBoxResult result : MessageBoxResult.values()) {
				if (result.name().equalsIgnoreCase(words[1])) {
					view.answer(result);
				}
			}
			break;
		case "return":
			view.close(rest.isEmpty() ? null : rest);
			break;
		case "close":
			view.close();
			break;
		default:
			view.show(Arrays.copyOfRange(words, 1, words.length));
		}
	}

	/** 1-based rows such as 1,3,5-8 as 0-based indexes. */
	private static int[] rows(String list) {
		List<Integer> rows = new ArrayList<>();
		for (String part : list.isEmpty() ? new String[0] : list.split(",")) {
			String[] range = part.split("-");
			for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++) {
				rows.add(i - 1);
			}
		}
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	private void billOperation(String[] words) {
		BalUpdateParam param = new BalUpdateParam(words[2], words[1], ids(words[3]));
		param.setOpAlias(words[1]);
		if (words.length > 4) {
			param.setEntryIds(ids(words[4]));
		}
		try (TXHandle tx = TX.required()) {
			try {
				BalManager.doUpdate(param);
				System.out.println("operation " + words[1] + " done");
			} catch (RuntimeException e) {
				tx.markRollback();
				System.out.println("operation " + words[1] + " failed: " + e.getMessage());
			}
		}
	}

	private void reUpdate(String[] words) {
		List<UpdateRule> rules = new ArrayList<>();
		for (String ruleId : words[2].split(",")) {
			rules.add(UpdateRuleCache.getUpdateRuleFromCache(ruleId));
		}
		BalReUpdateParam param = new BalReUpdateParam(ids(words[3]), rules, "rollback".equals(words[1]));
		BalManager.doReUpdate(param);
		System.out.println("reupdate done");
	}

	private void call(String[] words) throws Exception {
		int dot = words[1].lastIndexOf('.');
		Class<?> type = Class.forName(words[1].substring(0, dot));
		String[] args = Arrays.copyOfRange(words, 2, words.length);
		for (Method method : type.getMethods()) {
			if (method.getName().equals(words[1].substring(dot + 1)) && method.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				boolean fits = true;
				for (int i = 0; i < args.length; i++) {
					Class<?> param = method.getParameterTypes()[i];
					values[i] = "@".equals(args[i]) ? lastResult : convert(args[i], param, method.getGenericParameterTypes()[i]);
					fits &= param.isPrimitive() || values[i] == null || param.isInstance(values[i]);
				}
				if (fits) {
					lastResult = method.invoke(null, values);
					System.out.println("result: " + lastResult);
					return;
				}
			}
		}
		System.out.println("no public static method " + words[1] + " with " + args.length + " arguments");
	}

	private static Object convert(String text, Class<?> type, Type generic) {
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == DynamicObject[].class) {
			String[] entityFields = text.split(":");
			return QueryServiceHelper.query(entityFields[0], entityFields[1], null).toArray(new DynamicObject[0]);
		} else if (Collection.class.isAssignableFrom(type)) {
			Type element = generic instanceof ParameterizedType
					? ((ParameterizedType) generic).getActualTypeArguments()[0] : String.class;
			Collection<Object> items = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
			for (String item : text.split(",")) {
				items.add(element == Long.class || element == Object.class && item.matches("-?\\d+") ? Long.valueOf(item) : item);
			}
			return items;
		}
		return text;
	}

	/** Does the report form's part: builds the parameter its data plug-in reads from the custom params. */
	private static void report(String[] words) throws Exception {
		MainEntityType form = EntityMetadataCache.getDataEntityType(words[1]);
		JSONObject report = form.getMeta().getJSONObject("report");
		if (report == null) {
			throw new KDBizException(words[1] + " is no report form");
		}
		Object param = Class.forName(report.getString("param")).getDeclaredConstructor().newInstance();
		for (int i = 2; i < words.length; i++) {
			String key = words[i].substring(0, words[i].indexOf('='));
			String text = words[i].substring(key.length() + 1);
			Method setter = Arrays.stream(param.getClass().getMethods())
					.filter(m -> m.getName().equalsIgnoreCase("set" + key) && m.getParameterCount() == 1).findFirst().orElse(null);
			if (form.findProperty(key) == null || setter == null) {
				throw new KDBizException("no filter field " + key + " on report " + words[1]);
			}
			setter.invoke(param, setter.getParameterTypes()[0].isArray() ? (Object) text.split(",") : text);
		}
		ReportQueryParam rqp = new ReportQueryParam();
		rqp.getCustomParam().put(param.getClass().getName(), param);
		AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(report.getString("plugin"))
				.getDeclaredConstructor().newInstance();
		DataSet rows;
		try {
			rows = plugin.query(rqp, null);
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
		print(rows);
	}

	private static void print(String sql) {
		print(DB.queryDataSet("BalHost", DBRoute.meta, sql));
	}

	private static void print(DataSet data) {
		try (DataSet rows = data) {
			String[] names = rows.getRowMeta().getFieldNames();
			System.out.println(String.join(" | ", names));
			for (Row row : rows) {
				List<String> values = new ArrayList<>();
				for (int i = 0; i < names.length; i++) {
					Object value = row.get(i);
					values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
							: String.valueOf(value));
				}
				System.out.println(String.join(" | ", values));
			}
		}
	}

	private static void setValues(DynamicObject obj, String[] words, int from) throws Exception {
		for (int i = from; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			obj.set(words[i].substring(0, eq), value(words[i].substring(eq + 1)));
		}
	}

	private static Object value(String text) throws Exception {
		if (text.matches("'.*'")) {
			return text.substring(1, text.length() - 1);
		} else if (text.matches("-?\\d+")) {
			return Long.valueOf(text);
		} else if (text.matches("-?\\d+\\.\\d+")) {
			return new BigDecimal(text);
		} else if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		}
		return text;
	}

	private static Set<Object> ids(String list) {
		Set<Object> ids = new LinkedHashSet<>();
		for (String id : list.split(",")) {
			ids.add(Long.valueOf(id.trim()));
		}
		return ids;
	}
}
