package norrador;

/**
 * A list of GameModel records.
 */
public final class DataRecordList extends ObjectList
{
    /**
     * Copy a record to a new state.
     * This method copies a record that is stored in
     * the collective to a new record. This record can
     * then be used to perform operations on.
     * @param _target Record that receives the copy.
	 * @param _index Index to the record to copy.
     * @return The target record.
     */
    public final GameModel copyRecord(GameModel _target, int _index)
    {
        // Throws if _index is out of range or if the slot holds null. The target is then reset and
        // every field is copied one by one.
        GameModel source = (GameModel)this.get(_index);

		// Reset the current game state.
        _target.reset();

		// Copy the source.
        _target.setIndex(source.getIndex());
		_target.setColourCount(source.getColourCount());
		_target.setTime(source.getTime());
		_target.setScore(source.getScore());
		_target.setLives(source.getLives());
		_target.setBackgroundRgb(source.getBackgroundRgb());
		_target.setFirstColour(source.getFirstColour());
		_target.setTileSize(source.getTileSize());
		_target.setPathwayWidth(source.getPathwayWidth());
		_target.setHighlightRgb(source.getHighlightRgb());
		_target.setTextRgb(source.getTextRgb());
		_target.setSecondColour(source.getSecondColour());
		_target.setCode(source.getCode());
			
		return _target;
    }

    /**
     * Select the stored theme: its record and colours. The caller loads its images.
     * @param _current Record that receives the theme.
     * @param _id The stored theme choice, a position in this list.
     * @return The record to use from now on.
     */
    public final GameModel select(GameModel _current, int _id)
    {
        GameModel theme = copyRecord(_current, _id);
        theme.restoreColours();
        return theme;
    }
}
