package selsavan;

	/**
	 * Holds up to MAXRANGES labelled index ranges, each stored with start <= end.
	 */
	class CopyData {
		final static int MAXRANGES = 10;
		public int ranges;
		public int location;
		private Range range[] = new Range[MAXRANGES];
		
		class Range {
			int start;
			int end;
			String legend;
			Range(String id, int st, int en) {
				if (en >= st) {
					this.start = st;
					this.end = en;
				}
				else {
					this.start = en; // force end to be later than start
					this.end = st;
				}
				this.legend = id;
			}
		}
		
		CopyData() {
			ranges = 0;
			// Index of the last tab at construction time.
			location = Upt.parameterPane.getTabCount() - 1;
		}
		
		// Add new range
		// Return total number of ranges in table, or 0 if the table is full
		int addRange(String id, int index1, int index2) {
			// When full, the new range is dropped and 0 is returned.
			if (ranges < MAXRANGES) {
				range[ranges] = new Range(id, index1, index2);
				ranges++;
			}
			else return 0;
			return ranges;
		}
		
		// Get start and end ranges from selected object
		int getStart(int r) {
			// -1 when r is at or beyond the number of ranges.
			if (r < ranges) return range[r].start;
			else return -1;
		}
		int getEnd(int r) {
			if (r < ranges) return range[r].end;
			else return -1;				
		}
		String getLegend(int r) {
			if (r < ranges) return range[r].legend;
			else return "Illegal range index";
		}
		
	}
