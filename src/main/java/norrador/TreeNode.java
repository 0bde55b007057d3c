package norrador;

import java.util.Random;

public final class TreeNode {

	private int	index;

	/**
	 * The node's label, written out when serializing links.
	 */

	private String	label = "";

	/**
	 * A collection of inputs.
	 */

	private ObjectList	inputs = new ObjectList();

	/**
	 * A collection of outputs.
	 */

	private ObjectList	outputs = new ObjectList();

	private ObjectList	inputIds = new ObjectList();
	private ObjectList	outputIds = new ObjectList();

	/**
	 * True if the node is active.
	 */

	private boolean			active;

	/**
	 * The port number.
	 */

	private int			portIndex;

	/**
	 * The current phase.
	 */

	private int			phase;

	/**
	 * The node's state.
	 */

	private int			state;

	/**
	 * The cached weight; 0 when it has to be recomputed.
	 */

	private int			weight;

	/**
	 * This node's period.
	 */

	private int			period;

	/**
	 * True once the node has been locked.
	 */

	private boolean			locked;

	public TreeNode() {
		reset();
	}

	/**
	 * Constructs a new TreeNode with the given index, label and period.
	 *
	 * @param  index	The index.
	 * @param  label	The label.
	 * @param  period	The period.
	 */

	public TreeNode(int index, String label, int activity,
		String when, int period) {
		// reset runs first so the later assignments are not cleared; activity and when are not
		// stored.
		reset();
		this.index = index;
		this.label = label;
		this.state = 0;
		this.period = period;
	}

	/**
	 * Gets the TreeNode's state.
	 *
	 * @return The state.
	 */

	public final int getState() {
		return state;
	}

	/**
	 * Sets the TreeNode's state and clears the cached weight.
	 *
	 * @param  state
	 */

	public final void setState(int state) {
		this.state = state;
		// Clearing the cache forces the next computeWeight to recompute with the new state.
		if (weight != 0) {
			weight = 0;
		}
	}

	/**
	 * Clears the current port.
	 *
	 * @param  edge	Ignored.
	 */

	public final void clearPort(int edge) {
		portIndex = 0;
	}

	/**
	 * Computes and returns this node's weight.  The weight is cached
	 * until the state is set again.
	 *
	 */

	public final int computeWeight(boolean ignored) {
		// 0 marks the cache as empty, so the first call's flag fixes the weight until setState or
		// reset; states outside 1..8 add nothing, e.g. state 3 with the flag false gives 17.
		if (weight == 0) {
			if (ignored) {
				weight = 6;
			} else {
				weight = 14;
			}
			switch (state) {
			case 1:
				weight++;
				break;
			case 2:
				weight += 2;
				break;
			case 3:
				weight += 3;
				break;
			case 4:
				weight++;
				break;
			case 5:
				weight += 4;
				break;
			case 6:
				weight += 5;
				break;
			case 7:
				weight += 6;
				break;
			case 8:
				weight += 7;
				break;
			}
		}
		return weight;
	}

	/**
	 * Sets the node's period to 4.
	 *
	 * @param  period	Ignored.
	 */

	public final void setPeriod(int period) {
		this.period = 4;
	}

	/**
	 * Returns the state of the active flag.
	 *
	 * @return True if the active flag is set.
	 */

	public final boolean isActive() {
		return active;
	}

	/**
	 * Locks the node.
	 *
	 * @param  lock	Ignored.
	 */

	public final void lock(boolean lock) {
		// The argument is not used; the node always becomes locked.
		this.locked = true;
	}

	/**
	 * Returns the state of the locked flag.
	 *
	 * @return True if the locked flag is set.
	 */

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Clears all lists and state information from the node.
	 * The period is kept.
	 */

	public final void reset() {
		// Period is deliberately not reset, so a node keeps its period across resets.
		index = 0;
		label = "";
		inputs.clear();
		outputs.clear();
		inputIds.clear();
		outputIds.clear();
		active = false;
		portIndex = 0;
		phase = 0;
		state = 0;
		weight = 0;
		locked = false;
	}

	/**
	 * Sets the port to the given value and clears the state.
	 *
	 * @param  edges	Port number.
	 */

	public final void setPort(int edges) {
		portIndex = edges;
		state = 0;
	}

	/**
	 * Links this node to thethread and picks the new state.
	 *
	 * @param  thethread	The node to link to.
	 */

	public final void update(TreeNode thethread, Random randoms,
		int period) {
		// Links are made in both directions so activation and deactivation can travel either way.
		linkOutput(thethread);
		thethread.linkInput(this);

		// Only an unset (0) neighbour lets this node pick a random state; any other neighbour
		// forces state 0.
		switch (thethread.state) {
		case 0:
			randomizeState(randoms, period);
			break;
		default:
			this.state = 0;
			break;
		}
	}

	/**
	 * Picks the new state and links thethread to this node.
	 *
	 * @param  thethread	The node to link from.
	 * @param  edges        Ignored.
	 */

	public final void step(TreeNode thethread, int edges,
		Random randoms, int period) {
		// Marks this node as having port 1 before linking, so collectIds reports it.
		portIndex = 1;

		if (thethread.state != 0) {
			this.state = 0;
		} else {
			randomizeState(randoms, period);
		}

		thethread.linkOutput(this);
        this.linkInput(thethread);

		if (thethread.active) {
			this.activate(true);
			this.phase = thethread.phase;
		}
	}

	/**
	 * Links this node to thethread and theport depending on their states.
	 *
	 * @param  thethread	The calling node.
	 * @param  theport	The port node.
	 * @param  edges	The port number.
	 * @param  period	Passed to the state selection.
	 */

	public final void propagate(TreeNode thethread, TreeNode theport,
		int edges, Random randoms, int period, boolean ignored) {

	portIndex = edges;

	// The neighbour's state decides first: states 1-4 and 8 link in place and 5-6 end in state 7
	// without linking; only 0, 7 and unknown states fall through to the random choice.
	switch (thethread.state) {
	case 1:
	case 2:
	case 3:
	case 4:
	case 8:
		state = 0;
		thethread.linkOutput(this);
		this.linkInput(thethread);

		if (thethread.active) {
			this.activate(true);
			this.phase = thethread.phase;
		}
		return;
	case 5:
	case 6:
		this.state = 7;
		return;
	default:
		break;
	}

	// The random state chosen here picks the branch below; states 2, 3 and above 4 leave the node
	// unlinked.
	randomizeState(randoms, period);

	switch (this.state) {
	case 0:
		switch (theport.state) {
		case 1:
		case 3:
			// The port takes over: thethread loses its outputs.
			this.state = 2;
			thethread.outputs.clear();
			thethread.setState(8);
			thethread.computeWeight(ignored);
			this.inputs.clear();
			theport.linkOutput(this);
			this.linkInput(theport);
			if (theport.active) {
				this.activate(true);
				this.phase = theport.phase;
			}
			break;
		case 4:
		case 6:
			this.state = 5;
			thethread.linkOutput(this);
			this.linkInput(thethread);
			this.linkOutput(theport);
			theport.linkInput(this);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			// A node linked on both sides clears its port so collectIds skips it.
			this.portIndex = 0;
			break;
		default:
			thethread.linkOutput(this);
			this.linkInput(thethread);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			return;
		}
		break;
	case 1:
		switch (theport.state) {
		case 1:
		case 3:
			this.state = 3;
			thethread.outputs.clear();
			thethread.setState(8);
			thethread.computeWeight(ignored);
			this.inputs.clear();
			theport.linkOutput(this);
			this.linkInput(theport);
			if (theport.active) {
				this.activate(true);
				this.phase = theport.phase;
			}
			break;
		case 4:
		case 6:
			this.state = 2;
			thethread.outputs.clear();
			thethread.setState(8);
			thethread.computeWeight(ignored);
			this.inputs.clear();
			theport.linkOutput(this);
			this.linkInput(theport);
			if (theport.active) {
				this.activate(true);
				this.phase = theport.phase;
			}
			break;
		default:
			thethread.linkOutput(this);
			this.linkInput(thethread);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			return;
		}
		break;
	case 4:
		switch (theport.state) {
		case 1:
		case 3:
			this.state = 5;
			thethread.linkOutput(this);
			this.linkInput(thethread);
			this.linkOutput(theport);
			theport.linkInput(this);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			this.portIndex = 0;
			break;
		case 4:
		case 6:
			this.state = 6;
			thethread.linkOutput(this);
			this.linkInput(thethread);
			this.linkOutput(theport);
			theport.linkInput(this);
			portIndex = 0;
			break;
		default:
			thethread.linkOutput(this);
			this.linkInput(thethread);
			break;
		}
		// In the default cases of this switch the node links only to thethread and stays in its
		// random state.
		break;
	default:
		break;
	}
}	

	public final void propagateShort(TreeNode thethread, TreeNode theport,
		int edges, boolean ignored) {
		// portIndex stays 11 unless the node ends up linked between thethread and theport.
		portIndex = 11;
		switch (thethread.state) {
		case 1:
		case 2:
		case 3:
		case 4:
			state = 0;
			thethread.linkOutput(this);
			this.linkInput(thethread);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			return;
		case 5:
		case 6:
			state = 7;
			return;
		default:
			state = 0;
			break;
		}

		// Now we must deal with the port.

		switch (theport.state) {
		case 1:
		case 3:
			// The port takes over: thethread loses its outputs.
			state = 2;
			theport.linkOutput(this);
			this.linkInput(theport);
			thethread.outputs.clear();
			thethread.setState(8);
			thethread.computeWeight(ignored);
			if (theport.active) {
				this.activate(true);
				this.phase = theport.phase;
			}
			break;
		case 4:
		case 6:
			state = 5;
			thethread.linkOutput(this);
			this.linkInput(thethread);
			this.linkOutput(theport);
			theport.linkInput(this);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			portIndex = 0;
			break;
		default:
			thethread.linkOutput(this);
			this.linkInput(thethread);
			if (thethread.active) {
				this.activate(true);
				this.phase = thethread.phase;
			}
			return;
		}
	}

	public final void propagateRandom(TreeNode thethread, TreeNode port,
		boolean ignored, Random randoms, int period) {
		switch (thethread.state) {
		case 0:
			this.linkOutput(thethread);
			thethread.linkInput(this);
			if (!ignored) {
				randomizeState(randoms, period);
			} else {
				this.state = 0;
			}
			break;
		case 1:
		case 4:
		case 5:
		case 6:
			this.linkOutput(thethread);
			thethread.linkInput(this);

		// Falls through on purpose from states 1, 4, 5 and 6, so those also reset this node to
		// state 0 after linking.
		case 7:
	   	case 8:
			this.state = 0;
			break;
		case 2:
	   	case 3:
			// State 8 matches no case of the following switch, so no port link is made for a
			// neighbour in state 2 or 3.
			state = 8;
			break;
		default:
			break;
		};

		// Now we must deal with the port.

		switch (this.state) {
		case 0:
			switch (port.state) {
			case 1:
			case 3:
				this.linkInput(port);
				port.linkOutput(this);
				state = 2;
				break;
			case 4:
			case 6:
				this.outputs.clear();
				this.linkOutput(port);
				port.linkInput(this);
				state = 5;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (port.state) {
			case 1:
			case 3:
				this.linkInput(port);
				port.linkOutput(this);
				state = 3;
				break;
			case 4:
			case 6:
				this.outputs.clear();
				this.linkOutput(port);
				port.linkInput(this);
				state = 6;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (port.state) {
			case 1:
			case 3:
				this.linkInput(port);
				port.linkOutput(this);
				state = 3;
				break;
			case 4:
			case 6:
				this.outputs.clear();
				this.linkOutput(port);
				port.linkInput(this);
				state = 6;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (port.state) {
			case 1:
			case 3:
				this.linkInput(port);
				port.linkOutput(this);
				state = 3;
				break;
			case 4:
			case 6:
				this.linkOutput(port);
				port.linkInput(this);
				state = 6;
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (port.state) {
			case 1:
			case 3:
				this.linkInput(port);
				port.linkOutput(this);
				state = 3;
				break;
			case 4:
			case 6:
				this.outputs.clear();
				this.linkOutput(port);
				port.linkInput(this);
				state = 6;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public final void assignPort(int edges) {
		portIndex = edges;
		state = 0;
	}

	private void linkInput(TreeNode ethread)
{
	inputs.add(ethread);
}

	private void linkOutput(TreeNode ethread)
{
	outputs.add(ethread);
}

	/**
	 * Clears the input list.
	 */

	public final void clearInputs() {
			inputs.clear();
	}

	/**
	 * Clears the output list.
	 */

	public final void clearOutputs() {
			outputs.clear();
	}

	/**
	 * Advances the phase of an active node, wrapping around at the
	 * period.  Inactive nodes and nodes in state 7 or 8 get phase 0.
	 *
	 */

	public final int nextPhase() {
		if (this.active) {
			if ((this.state == 7) || (this.state == 8)) {
				this.phase = 0;
			} else if (this.phase == 0) {
				phase = 1;
			} else {
				// Phase counts 1..period and then wraps back to 1; with period 4 the sequence is
				// 1, 2, 3, 4, 1. A phase already above period wraps too.
				if (phase >= period) {
					phase = 1;
				} else {
					phase++;
				}
			}
		} else {
			this.phase = 0;
		}
		return phase;
	}

	/**
	 * Activates the node and passes the activation on to its outputs
	 * (headAct) or inputs.  Unless the node is locked, it is only passed
	 * on when all nodes on the other side are active.
	 *
	 * @param  headAct	If true, activation goes to the outputs.
	 */

	public final void activate(boolean headAct) {
		this.active = true;

		if (headAct) {
			if (this.locked) {
				for (int i = 0; i < this.outputs.getSize(); i++) {
					TreeNode current = (TreeNode) this.outputs.get(i);
					// A locked node forwards unconditionally, so a cycle of locked nodes recurses
					// without end.
					current.activate(headAct);
				}
			} else {
				boolean success = true;

				for (int i = 0; i < this.inputs.getSize(); i++) {
					TreeNode current = (TreeNode) this.inputs.get(i);

					if (!current.active) {
						success = false;
						// Setting i to the size ends the scan at the first inactive input.
						i = this.inputs.getSize();
					}
				}

				if (success) {
					for (int i = 0; i < this.outputs.getSize(); i++) {
						TreeNode current = (TreeNode) this.outputs.get(i);
						current.activate(headAct);
					}
				}
			}
		} else {
			if (locked) {
				for (int i = 0; i < this.inputs.getSize(); i++) {
					TreeNode current = (TreeNode) this.inputs.get(i);
					current.activate(headAct);
				}
			} else {
				boolean success = true;

				for (int i = 0; i < this.outputs.getSize(); i++) {
					TreeNode current = (TreeNode) this.outputs.get(i);

					if (!current.active) {
						success = false;
						// Ends the scan by setting i to the size of inputs, not outputs, so the
						// output check stops early only when inputs has at least as many entries
						// as outputs.
						i = this.inputs.getSize();
					}
				}

				if (success) {
					for (int i = 0; i < this.inputs.getSize(); i++) {
						TreeNode current = (TreeNode) this.inputs.get(i);
						current.activate(headAct);
					}
				}
			}
		}
	}

	/**
	 * Deactivates the node and, recursively, its outputs (headAct) or
	 * inputs.
	 *
     * @param  headAct	If true, deactivation goes to the outputs.
	 */

	public final void deactivate(boolean headAct) {
		this.active = false;

		if (headAct) {
			for (int i = 0; i < this.outputs.getSize(); i++) {
				TreeNode current = (TreeNode) this.outputs.get(i);
				// Recurses with no visited check; a cycle in the chosen direction never
				// terminates.
				current.deactivate(headAct);
			}
		} else {
			for (int i = 0; i < this.inputs.getSize(); i++) {
				TreeNode current = (TreeNode) this.inputs.get(i);
				current.deactivate(headAct);
			}
		}
	}

	/**
	 * Collects the port numbers of this node and, recursively, of its
	 * outputs.  An array holding only -1 is treated as empty.
	 *
	 * @param  sofar	The port numbers collected so far.
	 */

	public final int[] collectIds(int[] sofar) {
		if (this.portIndex != 0) {
			// A lone -1 is an empty placeholder that gets overwritten in place; any other content
			// grows the array by one. For example {-1} with port 5 becomes {5}, then port 7 gives
			// {5, 7}.
			if ((sofar.length > 1) || (sofar[0] != -1)) {
				int newsofar[] = new int[sofar.length+1];
				System.arraycopy(sofar, 0, newsofar, 0, sofar.length);
				sofar = newsofar;
			}
			sofar[sofar.length-1] = this.portIndex;
		}

		int nchild = this.outputs.getSize();

		for (int i = 0; i < nchild; i++) {
			TreeNode myneighbor = (TreeNode)this.outputs.get(i);
			// Recurses depth first through outputs with no visited check, so a cycle among outputs
			// recurses until the stack overflows; sofar must have at least one element.
			sofar = myneighbor.collectIds(sofar);
		}

		return sofar;
	}

	/**
	 * Returns a serialization of the node and its links.
	 */

	public final String serialize() {
		String data = "<N>";

		// Fields are written in the order i, t, P, Is, Os, which deserialize requires; neighbours
		// are written by label, so labels must be the numeric ids connect expects.
		data = data + "i" + Integer.toString(this.index) + "/i";

		data = data + "t" + Integer.toString(this.state) + "/t";

		if (this.portIndex == 0) {
			data = data + "P" + Integer.toString(0) + "/P";
		} else {
			data = data + "P" + Integer.toString(this.portIndex) + "/P";
		}

		data = data + "Is";

		int ninput = this.inputs.getSize();

		for (int i = 0; i < ninput; i++) {
			TreeNode neighbor = (TreeNode) this.inputs.get(i);

			data = data + "I" + neighbor.label + "/I";
		}

		data = data + "/Is";

		data = data + "Os";

		int noutput = this.outputs.getSize();

		for (int i = 0; i < noutput; i++) {
			TreeNode neighbor = (TreeNode) this.outputs.get(i);

			data = data + "O" + neighbor.label + "/O";
		}

		data = data + "/Os";

		data = data + "</N>";

		return data;
	}

	/**
	 * Parses a serialized node into the fields of this TreeNode and
	 * returns the text that follows it, or "" on a parse error.
	 *
	 * @param  data
	 */

	public final String deserialize(String data) {
		int j;
		boolean cont = true;

		String token = "<N>";

		while (cont) {
			if (data.startsWith(token)) {
				// Tokens and parts are compared with ==, which holds because every value assigned
				// to them is a string literal; assigning a built string here would stop every
				// branch from matching.
				if (token == "<N>") {
					data = data.substring(token.length());
					token = "i";
				} else if (token == "i") {
					if ((j = (data = data.substring(token.length()))
						.indexOf("/i")) == -1) {
						data = "";
					} else {
						this.label = data.substring(0, j);
						// The index text doubles as the label; a non-numeric index returns "".
						try {
							this.index = Integer.parseInt(this.label);
							data = data.substring(j + "/i".length());
						} catch (NumberFormatException e) {
							data = "";
						}
					}
					token = "t";
				} else if (token == "t") {
					data = parseState(data);
					token = "P";
				} else if (token == "P") {
					data = parsePort(data);
					token = "Is";
				} else if (token == "Is") {
					boolean more = true;
					String part = "Is";

					while (more) {
						if (data.startsWith(part)) {
							if (part == "Is") {
								if ((data = data.substring(part.length())).startsWith("I")) {
									part = "I";
								} else if (data.startsWith("/Is")) {
									part = "/Is";
								}
							} else if (part == "I") {
								// The empty string is the error signal of the helper methods, and
								// literal "" is compared by identity, so substring results are
								// only recognised as empty when a helper returns the literal.
								if ((data = deserializeInputs(data)) != "") {
									if (data.startsWith("/Is")) {
										part = "/Is";
									}
								} else {
									more = false;
								}
							} else if (part == "/Is") {
								more = false;
							} else {
								data = "";
								more = false;
							}
						} else {
							data = "";
							more = false;
						}
					}

					// Skips "/Is" only when the loop stopped on the closing tag; after an error
					// data is already "" and is passed on unchanged.
					if (data != "") {
						data = data.substring("/Is".length());
					}
					token = "Os";
				} else if (token == "Os") {
					boolean more = true;
					String part = "Os";

					while (more) {
						if (data.startsWith(part)) {
							if (part == "Os") {
								if ((data = data.substring(part.length())).startsWith("O")) {
									part = "O";
								} else if (data.startsWith("/Os")) {
									part = "/Os";
								}
							} else if (part == "O") {
								if ((data = deserializeOutputs(data)) != "") {
									if (data.startsWith("/Os")) {
										part = "/Os";
									}
								} else {
									more = false;
								}
							} else if (part == "/Os") {
								more = false;
							} else {
								data = "";
								more = false;
							}
						} else {
							data = "";
							more = false;
						}
					}

					if (data != "") {
						data = data.substring("/Os".length());
					}
					token = "</N>";
				} else if (token == "</N>") {
					cont = false;
				} else {
					data = "";
					cont = false;
				}
			} else {
				data = "";
				cont = false;
			}
		}

		// Reached with data still starting "</N>" on success, so this returns exactly the text
		// after the node.
		if (data != "") {
			data = data.substring("</N>".length());
		}

		return data;
	}

	private String deserializeOutputs(String data) {
		if (!data.startsWith("/Os")) {
			int j;

			String token = "O";

			if ((j = (data = data.substring(token.length()))
				.indexOf("/O")) == -1) {
				data = "";
			} else {
				String sub = data.substring(0, j);

				try {
					// Only numeric ids are accepted.
					Integer.parseInt(sub);

					outputIds.add(sub);

					data = data.substring(j + "/O".length());
				} catch (NumberFormatException e) {
						data = "";
				}
			}
		}

		return data;
	}

	private String deserializeInputs(String data) {
		if (!data.startsWith("/Is")) {
			int j;

			String token = "I";

			if ((j = (data = data.substring(token.length()))
				.indexOf("/I")) == -1) {
				data = "";
			} else {
				String sub = data.substring(0, j);
				try {
					// Only numeric ids are accepted.
					Integer.parseInt(sub);

					inputIds.add(sub);

					data = data.substring(j + "/I".length());
				} catch (NumberFormatException e) {
						data = "";
				}
			}
		}

		return data;
	}

	/**
	 * Links the node to the graph nodes named by the parsed 1-based ids.
	 *
	 * @param  graph	All nodes of the graph.
	 */

	public final boolean connect(ObjectList graph) {

// Links are appended, so calling connect twice duplicates every edge; the parsed id lists are not
// cleared here.
int ninputs = this.inputIds.getSize();

for (int i = 0; i < ninputs; i++) {
// Ids are 1-based, so id "1" refers to graph element 0; an id of 0 or one past the graph's size is
// out of range for graph.get.
int me = Integer.parseInt((String)this.inputIds.get(i))-1;
TreeNode po = (TreeNode)graph.get(me);
this.linkInput(po);
}

ninputs = this.outputIds.getSize();

for (int i = 0; i < ninputs; i++) {
int me = Integer.parseInt((String)this.outputIds.get(i))-1;
TreeNode po = (TreeNode)graph.get(me);
this.linkOutput(po);
}

return true;
}

	/**
	 * Sets the state of the current node at random.
	 *
	 * @param  randoms
	 * @param  period	0 gives state 0, a negative value uses a fixed chance.
	 */

	private void randomizeState(Random randoms, int period) {
		int rand;

		if (period != 0) {
			// Maps nextInt() into roughly 0..97 (Integer.MIN_VALUE / 43826196 is about -49, MAX
			// about +49), so with a positive period the chance of a non-zero state grows with
			// period: period 3 gives state 4 for rand <= 5 and state 1 for 6..10.
			rand = randoms.nextInt() / 43826196 + 49;

			if (period < 0) {
				// A negative period ignores its magnitude: only rand 4 or below gives state 1, the
				// rest give state 0.
				if (rand > 4) {
					state = 0;
				} else {
					state = 1;
				}
			} else {
				// The shift binds looser than the addition, so this compares against (period + 2)
				// * 2; period 3 gives 10, so only rand above 10 yields state 0.
				if (rand > (period + 2) << 1) {
					this.state = 0;
				} else if (rand <= (period + 2)) {
					this.state = 4;
				} else {
					this.state = 1;
				}
			}
		} else {
			this.state = 0;
		}
	}


	private String parseState(String data) {
		int j;

		String token = "t";

		if ((j = (data = data.substring(token.length())).indexOf("/t")) == -1) {
			data = "";
		} else {
			String sub = data.substring(0, j);

			try {
				state = Integer.parseInt(sub);

				// Skips by the length of "/i", which has the same length as "/t", so the cursor
				// lands just after the state's closing tag.
				data = data.substring(j + "/i".length());
			} catch (NumberFormatException e) {
					data = "";
			}
		}
		return data;
	}

	private String parsePort(String data) {
		int j;

		String token = "P";

		if ((j = (data = data.substring(token.length())).indexOf("/P")) == -1) {
			data = "";
		} else {
			try {
				portIndex = Integer.parseInt(data.substring(0, j));

				data = data.substring(j + "/P".length());
			} catch (NumberFormatException e) {
					data = "";
			}
		}
		return data;
	}
}
