package com.tt365.chess3;

/** Position record: a byte record, a start and an end index and a flags byte. */
public final class PositionInfo {
	public ByteRecord state;
	public int start;
	public int end;
	public byte flags;

	/**
	 * Every field starts at zero, and each PositionInfo gets its own new ByteRecord.
	 */
	public PositionInfo() {
		this.state = new ByteRecord();
		this.start = 0;
		this.end = 0;
		this.flags = 0;
		this.state.pieceCode = 0;
		this.state.fromY = 0;
		this.state.toX = 0;
		this.state.fromX = 0;
		this.state.toY = 0;
		this.state.pieceRow = 0;
	}
}
