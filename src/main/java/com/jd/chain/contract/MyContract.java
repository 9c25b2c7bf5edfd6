/*
 * Declares the four contract events, each bound by name to a method that takes a data account
 * address, a ledger hash string and a key and returns text.
 */
package com.jd.chain.contract;

import com.jd.blockchain.contract.Contract;
import com.jd.blockchain.contract.ContractEvent;

@Contract
public interface MyContract {
	@ContractEvent(name = "put")
	public  String put(String dataAddr,String ledger,String key,long  val);
	
	@ContractEvent(name = "get")
	public  String get(String address,String ledger,String account);
	
	@ContractEvent(name = "read")
	public String read(String address,String ledger,String account);
	
	@ContractEvent(name = "readAll")
	public String readAll(String address,String ledger,String account);
}
