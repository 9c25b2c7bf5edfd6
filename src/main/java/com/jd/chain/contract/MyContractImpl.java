/*
 * Implements the contract events against the chain's ledgers. beforeEvent stores the event context
 * and the list of ledger hashes. Each event method then resolves its ledger argument by string
 * match with getLedgerHash before it reads or writes one key of a data account. put writes a long
 * under the key's current version. get and read return the latest value as text, or an empty
 * string. readAll requests every version from 0 to the latest and returns them as JSON.
 */
package com.jd.chain.contract;

import com.alibaba.fastjson.JSON;
import com.jd.blockchain.contract.ContractEventContext;
import com.jd.blockchain.contract.EventProcessingAware;
import com.jd.blockchain.crypto.HashDigest;
import com.jd.blockchain.ledger.KVDataEntry;
import com.jd.blockchain.ledger.KVDataVO;
import com.jd.blockchain.ledger.KVInfoVO;

public class MyContractImpl implements EventProcessingAware, MyContract {
	private ContractEventContext eventContext;
	
	private HashDigest[] ledgerHashArr; // 用户数据存储账本hash数组

	public MyContractImpl() {
	}

	@Override
	public void beforeEvent(ContractEventContext eventContext) {
		// Both fields are set here and read by every event method, so the event methods depend on
		// beforeEvent having run first.
		this.eventContext = eventContext;
		ledgerHashArr = eventContext.getLedger().getLedgerHashs(); // 获取账本hash数组
	}

	@Override
	public void postEvent(ContractEventContext eventContext, Exception error) {
	}

	@Override
	public String put(String dataAddr, String ledger, String key, long val) {

		// 获取对应的ledgerhash
		HashDigest ledgerHash = getLedgerHash(ledger, ledgerHashArr);

		// 获取key的最新版本
		KVDataEntry[] kvDataEntries = eventContext.getLedger().getDataEntries(ledgerHash, dataAddr,
				new String[] { key });
		// Stays -1 unless the lookup returns exactly one entry. The version it ends with is passed
		// to setInt64 along with the new value.
		long currVersion = -1;
		if(null!=kvDataEntries && kvDataEntries.length==1) {
			currVersion =kvDataEntries[0].getVersion();
		}
		//写操作
		eventContext.getLedger().dataAccount(dataAddr).setInt64(key, val, currVersion);
		return String.format("DataAccountAddress[%s] -> Create(By Contract Operation) Account = %s and Money = %s Success!!! \r\n", dataAddr, key, val) ;
	}
	
	//根据DataAddress，ledgerHash，key返回最新的value
	@Override
	public String get(String address, String ledger, String account) {
		// 获取对应的ledgerhash
		HashDigest ledgerHash = getLedgerHash(ledger, ledgerHashArr);
		KVDataEntry[] kvDataEntries = eventContext.getLedger().getDataEntries(ledgerHash, address,new String[] { account });
		// A version of -1 on the first entry is treated as an absent key, so the result is an
		// empty string rather than a value.
		return null!=kvDataEntries && kvDataEntries.length != 0 && kvDataEntries[0].getVersion() != -1 ? kvDataEntries[0].getValue().toString() : "";
	}

	@Override
	public String read(String address, String ledger, String account) {
		// 获取对应的ledgerhash
		HashDigest ledgerHash = getLedgerHash(ledger, ledgerHashArr);
		KVDataEntry[] kvDataEntries = eventContext.getLedger().getDataEntries(ledgerHash, address,new String[] { account });

		return  null!=kvDataEntries  && kvDataEntries.length !=0 && kvDataEntries[0].getVersion() != -1 ?kvDataEntries[0].getValue().toString() : "";
	}

	@Override
	public String readAll(String address, String ledger, String account) {
		// 获取对应的ledgerhash
		HashDigest ledgerHash = getLedgerHash(ledger, ledgerHashArr);
		KVDataEntry[] kvDataEntries = eventContext.getLedger().getDataEntries(ledgerHash, address,new String[] { account });
		if(null==kvDataEntries || kvDataEntries.length == 0) {
			return "";
		}
		long newestVersion = kvDataEntries[0].getVersion();
		if(newestVersion == -1) {
			return "";
		}
			
		KVDataVO[] kvDataVOS = new KVDataVO[1];
		// Lists versions 0 through newestVersion. For example, a newest version of 2 gives {0, 1,
		// 2}, so all three historical values are requested in one call.
		long[] versions = new long[(int) newestVersion+1];
		 for(int i =0;i<versions.length ;i++) {
			 versions[i] = i;
		 }
        //KVDataVO(String key, long[] versions) 是根据key有哪些版本
		KVDataVO kvDataVO = new KVDataVO(account, versions);
		kvDataVOS[0] = kvDataVO;
		KVInfoVO kvInfoVO = new KVInfoVO(kvDataVOS);
		KVDataEntry[] allEntries = eventContext.getLedger().getDataEntries(ledgerHash, address, kvInfoVO);  //根据版本获取历史数据
		
		return JSON.toJSONString(allEntries);
	}

	/** 
	 *@Description：根据账本hash字符串拿到对应的账本hash
	 *@param ledgerhash 账本hash字符串
	 *@param ledgerhashArr 账本hash数组
	 *@Return com.jd.blockchain.crypto.HashDigest
	 */ 
	public HashDigest getLedgerHash(String ledgerhash, HashDigest[] ledgerhashArr) {
		// 作用：根据账本hash字符串拿到对应的账本hash
		HashDigest ledgerHashDigest = null;
		// Compares each hash's string form with the argument. If nothing matches, the result is
		// null. If several match, the last one wins.
		for (int i = 0; i < ledgerhashArr.length; i++) {
			if (ledgerhashArr[i].toString().equals(ledgerhash))
				ledgerHashDigest = ledgerhashArr[i];
		}
		return ledgerHashDigest;
	}

}
