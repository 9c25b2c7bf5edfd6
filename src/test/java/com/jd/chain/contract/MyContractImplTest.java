/*
 * Runs MyContractImpl's put, get, read and readAll events through ContractHost against one
 * in-memory ledger. The tests check that the latest write wins, that every version is kept, and
 * that an unwritten key reads as empty.
 */
package com.jd.chain.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.ContractHost;

public class MyContractImplTest {
	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty ledger
	 * and sees no versions from other tests.
	 */
	private final ContractHost host = new ContractHost();
	private final MyContractImpl contract = new MyContractImpl();
	private final String ledger = ContractHost.LEDGER.toString();

	private Object call(String event, String... args) throws Exception {
		return host.invoke(contract, event, args);
	}

	@Test
	public void getAndReadGiveNewestValue() throws Exception {
		assertTrue(call("put", "acc", ledger, "alice", "100").toString().contains("Account = alice and Money = 100"));
		call("put", "acc", ledger, "alice", "250");
		assertEquals("250", call("get", "acc", ledger, "alice"));
		assertEquals("250", call("read", "acc", ledger, "alice"));
	}

	@Test
	public void readAllGivesEveryVersion() throws Exception {
		call("put", "acc", ledger, "bob", "100");
		call("put", "acc", ledger, "bob", "250");
		// The first write of a key gets version 0 and the second gets version 1, so readAll lists
		// both in that order.
		assertEquals("[{\"key\":\"bob\",\"nil\":false,\"type\":\"INT64\",\"value\":100,\"version\":0},"
				+ "{\"key\":\"bob\",\"nil\":false,\"type\":\"INT64\",\"value\":250,\"version\":1}]",
				call("readAll", "acc", ledger, "bob"));
	}

	@Test
	public void unwrittenKeyReadsEmpty() throws Exception {
		assertEquals("", call("get", "acc", ledger, "nobody"));
		assertEquals("", call("read", "acc", ledger, "nobody"));
		assertEquals("", call("readAll", "acc", ledger, "nobody"));
	}
}
