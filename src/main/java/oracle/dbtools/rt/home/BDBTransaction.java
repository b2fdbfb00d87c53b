/*
 * Adapts a Berkeley DB JE transaction to the common Transaction interface. close commits unless
 * rollbackOnly was called earlier or the JE transaction is no longer valid, and aborts in those
 * cases.
 */
package oracle.dbtools.rt.home;

import java.io.IOException;

import oracle.dbtools.common.txn.Transaction;

class BDBTransaction implements Transaction {

  /*
   * PUBLIC
   */

  public BDBTransaction(com.sleepycat.je.Transaction txn) {
    this.txn = txn;
  }

  public void close()
  throws IOException {
	// The validity check keeps close from committing a JE transaction that can no longer commit,
	// and sends it to abort instead.
	if(!rollback && txn.isValid()){
	    txn.commit();
	}else{
		txn.abort();
	}
  }
  @Override
  public void rollbackOnly() {
	  rollback=true;	
  }

  @Override
public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("BDBTransaction [rollback=");
	builder.append(rollback);
	builder.append(", txn=");
	builder.append(txn);
	builder.append("]");
	return builder.toString();
}
/*
   * PRIVATE
   */
private boolean rollback = false;
  
  /**
   * Package-private so that DataStores.unwrap can hand the raw JE transaction to store calls.
   */
  final com.sleepycat.je.Transaction txn;

}
