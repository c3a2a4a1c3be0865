package com.tt365;

import com.tt365.util.StringHashtable;

/**
 * Shared base for a game session: a static game-code name table, a global sequence counter, and
 * caches of the players in the room.
 */
public abstract class AppBase {
	// 序列号计数
	public static int counter = 0;
	/**
	 * Guards the static counter, which every instance shares.
	 */
	public static Object sequenceLock = new Object();
	// 游戏代码和中文名称的映射表
	public static StringHashtable nameMap = new StringHashtable();
	static {
		// Maps a game code to its display name.
		try {
			nameMap.put("cchess", "中国象棋");
			nameMap.put("d21", "21点");
			nameMap.put("cdd", "锄大地");
			nameMap.put("chess", "国际象棋");
			nameMap.put("doudz3", "三人斗地主");
			nameMap.put("doudz4", "四人斗地主");
			nameMap.put("go", "围棋");
			nameMap.put("hbq", "黑白棋");
			nameMap.put("mjsh", "上海麻将");
			nameMap.put("mjhb", "湖北麻将");
			nameMap.put("mjsc", "四川麻将");
			nameMap.put("mjdb", "东北麻将");
			nameMap.put("pdk", "跑得快");
			nameMap.put("pig", "拱猪");
			nameMap.put("sdy", "三打一");
			nameMap.put("junqi", "军棋");
			nameMap.put("sg", "四国军棋");
			nameMap.put("sh2", "二人梭哈");
			nameMap.put("sh4", "四人梭哈");
			nameMap.put("tiaoqi", "跳棋");
			nameMap.put("tlj", "拖拉机");
			nameMap.put("walei", "扫雷");
			nameMap.put("wzq", "五子棋");
		} catch (Throwable ex) {
		}
	}

	// 根据游戏代码取中文名称
	public static String getGameName(String id) {
		// Returns null when the code has no entry.
		String name = null;
		try {
			name = (String) nameMap.get(id);
		} catch (Throwable ex) {
		}
		return name;
	}

	public BoardView session = null;
	public TreeNode callback = null;
	// 房间的服务器：host/port/path 由 TT365.openGame 从房间节点的 detail 取得
	public TreeNode serverInfo = null;
	// 大厅顶栏的标题（游戏名 房间名），由 TT365.openGame 填写
	public String title = "";
	public String serverAddress = null;
	public String userName = null;
	public short roomId = -1;
	public short seatId = -1;
	public boolean enabled = true;
	public boolean soundOn = true;
	public boolean paused = false;
	public boolean visible = true;

	public byte level = 1;
	public byte previousLevel = -1;
	public boolean connected = true;
	public boolean loading = false;
	public boolean showHints = true;
	public boolean autoPlay = true;
	public boolean vibrate = true;
	public byte speed = 1;
	public boolean confirmMoves = true;
	public boolean highlight = true;
	public long startTime = System.currentTimeMillis();
	public boolean finished = false;
	public boolean stopped = false;
	public Object lock = new Object();
	public short currentTurn = 0;
	public short timeout = 40;
	public byte status = 0;
	public boolean waiting = false;
	public String watchLabel = "观   牌";
	public String playLabel = "玩牌或观牌";
	public String viewLabel = "观牌";

	// 存储房间用户信息
	// key=用户名，value=Book
	public StringHashtable infoByName = new StringHashtable();
	// key=索引，value=用户名
	public StringHashtable infoById = new StringHashtable();

	public boolean tableLocked = false;
	public boolean over = false;
	public boolean rated = false;
	public boolean privateRoom = false;

	// 序列号，由 nextSequence 从 counter 取得
	public int lastCounter = 0;

	public AppBase() {
	}

	// 取下一个序列号，counter 将要溢出时从 0 重新开始
	public final void nextSequence() {
		// lastCounter takes the value from before the step. The counter resets to 0 once counter *
		// 3 reaches 2147483617, so it never exceeds 715827873 and counter * 3 stays within int
		// range.
		try {
			synchronized (sequenceLock) {
				lastCounter = counter;
				if (counter * 3 < 2147483617) {
					counter++;
				} else {
					counter = 0;
				}
			}
		} catch (Throwable ex) {
		}
	}

	public abstract void onPacket(Packet p);

	// 发出一个包：各房间的 onPacket 把包交给连接线程
	public void send(Packet p) {
		onPacket(p);
	}

	public abstract void onTextReceived(int type, String text);

	public final void cacheInfo(Book info) {
		try {
			// The lock on infoByName also guards infoById, so the two maps stay in step. infoById
			// keys are the index as a decimal string, e.g. 5 becomes "5".
			synchronized (infoByName) {
				infoByName.put(info.title, info);
				infoById.put(new StringBuilder(String.valueOf(info.index)).toString(), info.title);
			}
		} catch (Throwable ex) {
		}
	}

	public final void clearCache() {
		try {
			synchronized (infoByName) {
				infoByName.clear();
				infoById.clear();
			}
		} catch (Throwable ex) {
		}
	}

	public final long getTimestamp(String userName) {
		Book info = null;
		try {
			synchronized (infoByName) {
				if (userName != null) {
					info = (Book) infoByName.get(userName);
				}
			}
		} catch (Throwable ex) {
		}
		// An unknown or null name gives 0.
		return info != null ? info.timestamp : 0;
	}

	public final void removeInfo(short userIndex) {
		try {
			synchronized (infoByName) {
				// Read the name before removing the index entry, then drop the player stored under
				// that name.
				String userName = (String) infoById.get(new StringBuilder(String.valueOf(userIndex)).toString());
				infoById.remove(new StringBuilder(String.valueOf(userIndex)).toString());
				if (userName != null) {
					infoByName.remove(userName);
				}
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * The argument is used as a user index key into infoById. Returns null if either lookup
	 * misses.
	 */
	public final Book findInfoById(short roomId) {
		Book info = null;
		try {
			synchronized (infoByName) {
				String userName = (String) infoById.get(new StringBuilder(String.valueOf(roomId)).toString());
				if (userName != null) {
					info = (Book) infoByName.get(userName);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return info;
	}

	public abstract void reset();

	// 创建面板
	public abstract LayoutPanel createPanel(int id, boolean canvas);

	public abstract int getMaxPlayers();

	public abstract int getPlayerCount();

	public abstract void onEvent(short type, byte flag);

	public abstract void onNameChanged(String newName);

	public abstract void onSeatTaken(short flag, byte count);

	public abstract void onReady(short flag, byte count);

	public abstract void onFlag(short flag, byte count);

	public abstract void onGameStart();

	public abstract void onGameEnd();

	public abstract void onRoundStart();

	public abstract void onTurnPass();

	public abstract void onAction(short playerId, byte action, byte value);

	public abstract void onMove(short itemId, short playerId, short param);

	public abstract void onStatus(short playerId, byte oldStatus);

	public abstract void onLeave(short seatId);

	public abstract void onUserLeft(short userIndex);

	public abstract void onRoundEnd();

	// 设置菜单关闭：和大厅菜单关闭一样，保存选项（onTurnPass）并把桌聊开关告诉服务器（onRoundEnd）
	public void onSettingsClosed() {
		onTurnPass();
		onRoundEnd();
	}

	// 为发言临时打开的桌聊再关上，并告诉服务器
	public void restoreChatState() {
		enabled = false;
		onRoundEnd();
	}

}
