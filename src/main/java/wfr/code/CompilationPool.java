/*
 * Compiles queued names in parallel. compile adds entries to a concurrent queue; start records the
 * queue size and launches size threads (10 by default), each polling entries until the queue is
 * empty. For each entry a thread builds a source file through the system's rule manager and
 * compiles it. waitDone blocks until every thread reports done, and progress gives the share of
 * entries already taken off the queue.
 */
package wfr.code;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class CompilationPool {

	/**
	 * Holds one request; xml is null when the two-argument compile is used.
	 */
	private class CompileInfo {
		private String name;
		private String destinationFolder;
		private String xml;

		public CompileInfo(String nomeCompleto, String xml,
				String destinationFolder) {
			this.name = nomeCompleto;
			this.xml = xml;
			this.destinationFolder = destinationFolder;
		}
	}

	/**
	 * Every thread drains the same queue; poll hands each entry to only one thread. Exceptions are
	 * logged and the thread moves on to the next entry.
	 */
	private class CompileJob extends Thread {

		private CompileInfo info;
		/**
		 * Set to true only after the thread finds the queue empty; waitDone reads it from another
		 * thread.
		 */
		private boolean done = false;

		@Override
		public void run() {
			done = false;
			info = infos.poll();
			while (info != null) {
				try {
					logger.debug(system.getCode(), "SYSTEM", a.a("") + info.name);
					String fileSource = system.getRuleManager().createSourceFile(db, info.name);
					logger.debug(system.getCode(), "SYSTEM", a.a("") + fileSource);
					Functions.compileFile(new String[] {fileSource},
							info.name, info.xml, info.destinationFolder);
				} catch (Exception e) {
					logger.error(e);
				}
				info = infos
						.poll();
			}
			done = true;
		}

		public boolean isDone() {
			return done;
		}
	}

	private Queue<CompileInfo> infos;
	private int sizeTotal;
	private DBConnection db;
	private int size = 10;
	private List<CompileJob> jobList = new ArrayList<CompileJob>();
	private static Logger logger = Logger.getLogger(CompilationPool.class);
	private WFRSystem system;

	public void compile(String nomeCompleto, String pathDest) {
		compile(nomeCompleto, null,pathDest);
	}
	
	public void compile(String nomeCompleto, String xml, String destinationFolder) {
		CompileInfo info = new CompileInfo(nomeCompleto, xml, destinationFolder);
		infos.add(info);
	}

	/**
	 * A size of zero or less keeps the default of 10 threads.
	 */
	public CompilationPool(DBConnection db,WFRSystem system,int size) {
		this.infos = new ConcurrentLinkedQueue<CompileInfo>();
		if (size > 0)
			this.size = size;
		this.db = db;
		this.system = system;
	}

	public CompilationPool(DBConnection db,WFRSystem system) {
		this.infos = new ConcurrentLinkedQueue<CompileInfo>();
		this.db = db;
		this.system = system;
	}

	public void start() {
		// This snapshot is the denominator in progress, so entries queued after start are not
		// counted in it.
		sizeTotal = infos.size();
		for (int i = 0; i < this.size; i++) {
			CompileJob cj = new CompileJob();
			jobList.add(cj);
			cj.start();
		}
	}

	/**
	 * Checks every thread each round and sleeps 100 ms between rounds; an interrupted sleep is
	 * ignored and the loop goes on.
	 */
	public void waitDone(boolean useDatabase) throws Exception {

		while (true) {
			boolean b = true;

			for (int i = 0; i < jobList.size(); i++) {
				CompileJob cj = jobList.get(i);
				b = b && cj.isDone();
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			if (b)
				break;
		}
	}

	/**
	 * Counts entries taken off the queue, not finished compiles: 20 queued at start with 5 left
	 * gives (20 - 5) / 20 = 0.75.
	 */
	public float progress() {
		float infos = this.infos.size(), total = sizeTotal;

		return (total - infos) / total;
	}


}
