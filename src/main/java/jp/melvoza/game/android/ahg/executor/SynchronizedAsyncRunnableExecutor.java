package jp.melvoza.game.android.ahg.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * 複数の（同時）非同期タスクを管理することを目的としたクラス.<br>
 * 全タスク処理の終了を通知するコールバック：FinishedCallback.onSuccess()/onFailure()を用意しており、<br>
 * タスク処理で失敗が発生しない限り onSuccess() が、いずれかのタスクで失敗が発生した場合のみ onFailure() が<br>
 * コールされるようになっている。<br>
 * タスク完了の通知は各々で明示的に通知する必要があり、通知はcountDownWithSuccess()かcountDownWithFail()を<br>
 * コールすることで任意のタスクの完了通知を行う。<br>
 * リスト（List&lt;Runnable&gt;）内に登録したタスクを一斉に非同期処理を行う場合は、runTasks()を<br>
 * コールすればよく、終了を受け取るリスナーの登録も同時に行いたい場合は runTasks(FinishedCallback callback)を<br>
 * コールすればよい。なお後者の場合、登録されたリスナーのみならずクラスの内部に登録済のリスナーも全て<br>
 * コールされる。<br>
 * クラスの内部に登録された多重リスナーをリセット（クリア）するためには clearTasks()をコールすればよい。<br>
 */
public class SynchronizedAsyncRunnableExecutor {
	private List<Runnable> tasks = null;
	private List<FinishedCallback> callbacks = null;
	private CountDownLatch latch = null;
	private boolean tasksIsFail = false;


	/**
	 * 空のタスクリストとFinishedCallbackのリストを用意する。<br>
	 */
	public SynchronizedAsyncRunnableExecutor() {
		tasks = new ArrayList<>();
		callbacks = new ArrayList<>();
	}


	/**
	 * 非同期タスクの 登録リスト（List&lt;Runnable&gt;）をクリアするのみならず、FinishedCallbackのリスト<br>
	 * （多重リスナー）をクリアする。<br>
	 * 登録されている多重リスナーをリセット（クリア）したい場合はこのメソッドをコールする。<br>
	 */
	public void clearTasks() {
		tasks.clear();
		callbacks.clear();
	}


	/**
	 * 任意のRunnableを非同期タスクの 登録リスト（List&lt;Runnable&gt;）に登録する。
	 * @param runnable 登録したい Runnable
	 */
	public void addRunnable(Runnable runnable) {
		if (runnable != null) {
			this.tasks.add(runnable);
		}
	}


	/**
	 * 任意のFinishedCallbackをFinishedCallbackのリスト（多重リスナー）に登録する。
	 * @param callback 登録したいFinishedCallback
	 */
	public void addFinishedCallback(FinishedCallback callback) {
		if (callback != null) {
			this.callbacks.add(callback);
		}
	}

	/**
	 * タスクリスト（List&lt;Runnable&gt;）に登録されている全ての非同期タスクをそれぞれ別スレッドで実行する。<br>
	 * このメソッドをコールした時点のタスクの個数で CountDownLatch を作成し、別スレッドで子タスクの終了待ち<br>
	 * （CountDownLatchのawait()）を行う。完了後、このメソッドをコールしたスレッドのハンドラにポストして、<br>
	 * 引数の FinishedCallback を含む全てのリスナーに対して onSuccess()/onFailure()のどちらかを通知する。<br>
	 * @param callback 追加で登録するFinishedCallback（null可）
	 */
	public void runTasks(FinishedCallback callback) {
		LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() START. tasks.size()="+tasks.size());
		if (callback != null) {
			callbacks.add(callback);
		}
		// Reset so that a failure from a previous run does not carry into this one.
		tasksIsFail = false;
		// The latch is sized at call time. With no tasks, await() returns at once and callbacks
		// fire immediately. Each task must call countDownWithSuccess() or countDownWithFail()
		// once, or the waiting thread never proceeds.
		latch = new CountDownLatch(tasks.size());
		// new Handler() binds to the calling thread's Looper, so runTasks() must be called on a
		// Looper thread. The callbacks then run on that thread.
		final Handler handler = new Handler();

		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() new Thread() run() START");
				// ここでカウントが0になるまで待つ
		        try {
		            latch.await();
		        } catch (InterruptedException e) {
		        	// 中断時は失敗扱いにしてタスクとリスナーを破棄する（リスナーへの通知は行わない）
		        	tasksIsFail = true;
		        	// When interrupted, tasks and listeners are discarded without any
		        	// onSuccess()/onFailure() call.
		        	clearTasks();
		            e.printStackTrace();
		            return;
		        }
		        // カウントが 0 になったので handler.post で runTasks() を呼んだスレッドに通知する
		        handler.post(new Runnable() {
		        	@Override
					public void run() {
		        		LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() new Thread() run() handler.post() START");
		        		// Both lists are emptied before the listeners hear the result, so a listener
		        		// registered once fires for one run only, and one that a listener adds (or a
		        		// next batch that it starts) is kept for the next run.
		        		final boolean failed = tasksIsFail;
		        		final List<FinishedCallback> notified = new ArrayList<>(callbacks);
		        		clearTasks();
		        		for(FinishedCallback c : notified){
			    			if(failed){
				    			c.onFailure();
			    			}
			    			else{
			    				c.onSuccess();
			    			}
		    			}
		        	}
		        });
		     }
		}).start();

		for(final Runnable r: tasks){
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Prepares a Looper so task code can create Handlers on its own worker thread.
					Looper.prepare();
					r.run();
				}
			}).start();
		}
	}


	/**
	 * 非同期タスクのリスト（List&lt;Runnable&gt;）に登録されている全ての非同期タスクを実行する。<br>
	 * また、FinishedCallback を登録しない場合の runTasks()メソッドのオーバーロードである。<br>
	 * 完了通知タイミング時に特段の処理を必要としない場合はこのメソッドをコールする。<br>
	 */
	public void runTasks() {
		runTasks(null);
	}


	/**
	 * 各スレッドからのcountDown(実際は latch.countDown())のうち正常終了の<br>
	 * 受け口（countDownWithSuccess)になる。<br>
	 */
	public void countDownWithSuccess() {
		latch.countDown();
	}


	/**
	 * 各スレッドからのcountDown(実際は latch.countDown())のうち異常終了の<br>
	 * 受け口になる。<br>
	 */
	public void countDownWithFail() {
		// A single failing task makes every listener receive onFailure() for the whole batch.
		tasksIsFail = true;
		latch.countDown();
	}

	public interface FinishedCallback {
		public abstract void onSuccess();
		public abstract void onFailure();
	}
}
