// Stand-in for the JD Chain peer node, which no registry serves: one in-memory
// ledger, and the contract's events called on it as the peer calls them.
package host;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import com.jd.blockchain.contract.*;
import com.jd.blockchain.crypto.*;
import com.jd.blockchain.ledger.*;
import com.jd.chain.contract.MyContractImpl;

/**
 * Runs contract events against one in-memory ledger, reading one event and its text arguments per
 * line of standard input and parsing long parameters from the text. Unlike a JD Chain peer, its
 * ledger context answers only three kinds of call: ledger hashes, data-entry reads and int64
 * writes through dataAccount. It throws on any other call, including the data account's other
 * setters.
 */
public class ContractHost {
	public static final HashDigest LEDGER = Crypto.getHashFunction("SHA256").hash("ledger".getBytes());

	// data account address -> key -> values, indexed by version
	private final Map<String, Map<String, List<BytesValue>>> accounts = new HashMap<>();

	private final LedgerContext ledger = proxy(LedgerContext.class, (p, m, a) -> {
		if (m.getName().equals("getLedgerHashs"))
			return new HashDigest[] { LEDGER };
		if (m.getName().equals("dataAccount") && a[0] instanceof String)
			return proxy(m.getReturnType(), (q, set, b) -> {
				if (!set.getName().equals("setInt64"))
					throw new UnsupportedOperationException(set.getName());
				List<BytesValue> values = values((String) a[0], (String) b[0]);
				if ((long) b[2] != values.size() - 1)
					throw new IllegalStateException("Version conflict: " + b[0] + " is at version " + (values.size() - 1));
				values.add(BytesData.fromInt64((long) b[1]));
				return q;
			});
		if (!m.getName().equals("getDataEntries") || a.length != 3)
			throw new UnsupportedOperationException(m.getName());
		if (!LEDGER.equals(a[0]))
			throw new IllegalArgumentException("Unknown ledger: " + a[0]);
		List<KVDataEntry> entries = new ArrayList<>();
		if (a[2] instanceof KVInfoVO) {
			for (KVDataVO data : ((KVInfoVO) a[2]).getData())
				for (long version : data.getVersion())
					entries.add(entry((String) a[1], data.getKey(), version));
		} else {
			for (String key : (String[]) a[2])
				entries.add(entry((String) a[1], key, values((String) a[1], key).size() - 1));
		}
		return entries.toArray(new KVDataEntry[0]);
	});

	private List<BytesValue> values(String address, String key) {
		return accounts.computeIfAbsent(address, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>());
	}

	private KVDataEntry entry(String address, String key, long version) {
		List<BytesValue> values = values(address, key);
		return version < 0 || version >= values.size() ? new KVDataObject(key, -1, null)
				: new KVDataObject(key, version, values.get((int) version));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ContractHost.class.getClassLoader(), new Class[] { type }, handler);
	}

	// Calls one event of the contract with text arguments, and returns its result.
	public Object invoke(Object contract, String event, String... args) throws Exception {
		Method handler = ContractType.resolve(contract.getClass()).getHandleMethod(event);
		if (handler == null)
			throw new IllegalArgumentException("Unknown event: " + event);
		Class<?>[] types = handler.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			values[i] = types[i] == long.class ? Long.parseLong(args[i]) : args[i];
		LocalContractEventContext context = new LocalContractEventContext(LEDGER, event).setLedgerContext(ledger);
		EventProcessingAware aware = (EventProcessingAware) contract;
		aware.beforeEvent(context);
		try {
			Object result = handler.invoke(contract, values);
			aware.postEvent(context, null);
			return result;
		} catch (InvocationTargetException e) {
			Exception error = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			aware.postEvent(context, error);
			throw error;
		}
	}

	public static void main(String[] args) throws Exception {
		ContractHost host = new ContractHost();
		MyContractImpl contract = new MyContractImpl();
		System.out.println("ledger " + LEDGER);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" +");
			try {
				System.out.println(host.invoke(contract, words[0], Arrays.copyOfRange(words, 1, words.length)));
			} catch (Exception e) {
				System.out.println("error: " + e.getMessage());
			}
		}
	}
}
