/*
 * Tracks which crafts may be pushed next. It keeps a queue of batches, each a list of pattern
 * steps repeated a number of times, and only the front batch is active. Callers ask limit how many
 * crafts of a pattern may go now, may wrap the inventory with protect, and then report each push
 * through accepted. That lowers the per-step remaining counts and moves on to the next repetition
 * or batch. writeToNBT saves progress as a tail batch plus whole repetitions, and readFromNBT
 * rebuilds the queue and checks its totals against the caller's remaining count for each pattern.
 */
package ae2.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.crafting.ICraftingPlan;
import ae2.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

/**
 * Ownership and order of validated craft attempts. Unordered batches protect the current seeds of their other steps
 * from being consumed by a push; ordered batches only accept their steps one after another.
 */
public final class CraftingDispatchOrder {
	/**
	 * One pattern with a craft count; the compact constructor rejects a null pattern and a zero or
	 * negative count, so every stored step owes at least one craft.
	 */
	public record Step(IPatternDetails pattern, long crafts) {
		public Step {
			if( pattern == null || crafts <= 0L ) {
				throw new IllegalArgumentException( "Invalid dispatch step" );
			}
		}
	}

	/**
	 * Steps are copied into an unmodifiable list unless they already come as PackedSteps, which
	 * are kept as given. Unordered batches may not list a pattern twice because startBatch maps
	 * each pattern to a single step index; ordered batches may repeat a pattern since only the
	 * cursor step is matched.
	 */
	public record Batch(List<Step> steps, long repetitions, boolean ordered) {
		public Batch {
			steps = steps instanceof PackedSteps ? steps : List.copyOf( steps );
			if( steps.isEmpty() || repetitions <= 0L ) {
				throw new IllegalArgumentException( "Invalid dispatch batch" );
			}
			if( !ordered ) {
				var patterns = new ObjectOpenHashSet<IPatternDetails>();
				for( int i = 0, size = steps.size(); i < size; i++ ) {
					if( !patterns.add( steps.get( i ).pattern() ) ) {
						throw new IllegalArgumentException( "Duplicate unordered dispatch task" );
					}
				}
			}
		}
	}

	private final ArrayDeque<Batch> batches = new ArrayDeque<>();
	/**
	 * Maps each pattern to its step index for an unordered front batch and stays empty for ordered
	 * ones; -1 marks a pattern that is not in the batch.
	 */
	private final Object2IntOpenHashMap<IPatternDetails> indices = new Object2IntOpenHashMap<>();
	/**
	 * Crafts still owed by each step of the current repetition of the front batch, in step order.
	 */
	private long[] remaining;
	/**
	 * Repetitions of the front batch not yet finished, counting the current one.
	 */
	private long repetitions;
	/**
	 * First step whose remaining count is not zero; for an ordered batch it is the only step that
	 * index accepts.
	 */
	private int cursor;
	/**
	 * Built lazily by protect for an unordered front batch and dropped whenever a new repetition
	 * or batch starts.
	 */
	private CraftingSeedReservations seeds;

	public CraftingDispatchOrder( List<Batch> batches ) {
		this.batches.addAll( batches );
		// Set before startBatch so that looking up an unknown pattern gives -1 rather than 0,
		// which would be a valid step index.
		this.indices.defaultReturnValue( -1 );
		startBatch();
	}

	/**
	 * Unknown plan types yield an empty list, which append replaces with one unordered batch built
	 * from the plan's pattern times.
	 */
	public static List<Batch> forPlan( ICraftingPlan plan ) {
		if( plan instanceof CraftingPlan concrete ) {
			return concrete.dispatchOrder();
		}
		if( plan instanceof BatchCraftingPlan batch ) {
			return batch.dispatchOrder();
		}
		return List.of();
	}

	/**
	 * Patterns whose count is zero or less are skipped; for example A=3 and B=0 give one batch
	 * holding only A×3, run once. A pattern listed twice makes the Batch constructor throw.
	 */
	public static List<Batch> unordered( Iterable<? extends IPatternDetails> patterns, ToLongFunction<IPatternDetails> count ) {
		ObjectArrayList<Step> steps = new ObjectArrayList<>();
		for( IPatternDetails pattern : patterns ) {
			long crafts = count.applyAsLong( pattern );
			if( crafts > 0L ) {
				steps.add( new Step( pattern, crafts ) );
			}
		}
		return steps.isEmpty() ? List.of() : List.of( new Batch( steps, 1L, false ) );
	}

	private static long[] stepCounts( List<Step> steps ) {
		long[] counts = new long[steps.size()];
		for( int i = 0; i < counts.length; i++ ) {
			counts[i] = steps.get( i ).crafts();
		}
		return counts;
	}

	/**
	 * Read-only view over a shared step table: element i is table[indices[offset + i]], so several
	 * batches can share one table without copying.
	 */
	static final class PackedSteps extends AbstractList<Step> implements RandomAccess {
		private final Step[] table;
		private final int[] indices;
		private final int offset;
		private final int size;

		PackedSteps( Step[] table, int[] indices, int offset, int end ) {
			this.table = table;
			this.indices = indices;
			this.offset = offset;
			this.size = end - offset;
		}

		@Override
		public int size() {
			return this.size;
		}

		@Override
		public Step get( int index ) {
			// Bounds are checked against the view's size, not the whole table.
			Objects.checkIndex( index, this.size );
			return this.table[this.indices[this.offset + index]];
		}
	}

	/**
	 * Steps are stored by their index in the caller's pattern list, so readFromNBT can resolve
	 * them against the same list; a negative index aborts the write.
	 */
	private static void writeBatch( NBTTagList list, Batch batch, ToIntFunction<IPatternDetails> patternIndex ) {
		NBTTagCompound tag = new NBTTagCompound();
		tag.func_74772_a( "repetitions", batch.repetitions );
		tag.func_74757_a( "ordered", batch.ordered );
		NBTTagList steps = new NBTTagList();
		for( int i = 0, size = batch.steps.size(); i < size; i++ ) {
			Step step = batch.steps.get( i );
			NBTTagCompound item = new NBTTagCompound();
			int index = patternIndex.applyAsInt( step.pattern );
			if( index < 0 ) {
				throw new IllegalStateException( "Dispatch certificate refers to an unknown task" );
			}
			item.func_74768_a( "task", index );
			item.func_74772_a( "crafts", step.crafts );
			steps.func_74742_a( item );
		}
		tag.func_74782_a( "steps", steps );
		list.func_74742_a( tag );
	}

	public static CraftingDispatchOrder readFromNBT( NBTTagList list, List<IPatternDetails> patterns, ToLongFunction<IPatternDetails> remaining ) {
		// An ObjectArrayList's backing array can be longer than its size, so patternCount rather
		// than the array length bounds the lookups.
		Object[] patternElements = patterns instanceof ObjectArrayList<?> arrayList ? arrayList.elements() : patterns.toArray();
		int patternCount = patterns.size();
		ObjectArrayList<Batch> batches = new ObjectArrayList<>();
		Object2LongOpenHashMap<IPatternDetails> counts = new Object2LongOpenHashMap<>();
		int batchCount = list.func_74745_c();
		for( int i = 0; i < batchCount; i++ ) {
			NBTTagCompound tag = list.func_150305_b( i );
			// Each key must exist with the expected tag type; otherwise the saved data is rejected
			// instead of being read as defaults.
			if( !tag.func_150297_b( "ordered", 1 ) || !tag.func_150297_b( "repetitions", 4 ) || !tag.func_150297_b( "steps", 9 ) ) {
				throw new IllegalArgumentException( "Incomplete dispatch batch" );
			}
			NBTTagList entries = tag.func_150295_c( "steps", Constants.NBT.TAG_COMPOUND );
			ObjectArrayList<Step> steps = new ObjectArrayList<>();
			for( int j = 0, entryCount = entries.func_74745_c(); j < entryCount; j++ ) {
				NBTTagCompound item = entries.func_150305_b( j );
				if( !item.func_150297_b( "task", 3 ) || !item.func_150297_b( "crafts", 4 ) ) {
					throw new IllegalArgumentException( "Incomplete dispatch step" );
				}
				int index = item.func_74762_e( "task" );
				if( index < 0 || index >= patternCount ) {
					throw new IllegalArgumentException( "Invalid dispatch task index" );
				}
				steps.add( new Step( (IPatternDetails) patternElements[index], item.func_74763_f( "crafts" ) ) );
			}
			Batch batch = new Batch( steps, tag.func_74763_f( "repetitions" ), tag.func_74767_n( "ordered" ) );
			Object[] stepElements = steps.elements();
			for( int stepIndex = 0, stepCount = steps.size(); stepIndex < stepCount; stepIndex++ ) {
				Step step = (Step) stepElements[stepIndex];
				// Totals are kept per pattern across all batches; a step of 4 crafts in a batch
				// repeated 3 times adds 12. multiplyExact and addExact throw on long overflow
				// instead of wrapping.
				long crafts = Math.multiplyExact( step.crafts, batch.repetitions );
				counts.put( step.pattern, Math.addExact( counts.getLong( step.pattern ), crafts ) );
			}
			batches.add( batch );
		}
		// Each listed pattern must total exactly what the caller still has remaining, so a saved
		// order cannot ask for more or fewer crafts than are left.
		for( int i = 0; i < patternCount; i++ ) {
			IPatternDetails pattern = (IPatternDetails) patternElements[i];
			if( counts.getLong( pattern ) != remaining.applyAsLong( pattern ) ) {
				throw new IllegalArgumentException( "Dispatch certificate does not match remaining tasks" );
			}
		}
		return new CraftingDispatchOrder( batches );
	}

	/**
	 * State is restarted only when the queue was empty; otherwise the front batch keeps its
	 * progress and the new batches wait behind it.
	 */
	public void append( ICraftingPlan plan ) {
		List<Batch> order = forPlan( plan );
		boolean wasEmpty = this.batches.isEmpty();
		this.batches.addAll( order.isEmpty()
			? unordered( plan.patternTimes().keySet(), plan.patternTimes()::getLong )
			: order
		);
		if( wasEmpty ) {
			startBatch();
		}
	}

	private void startBatch() {
		this.cursor = 0;
		this.seeds = null;
		this.indices.clear();
		Batch batch = this.batches.peekFirst();
		if( batch == null ) {
			this.remaining = new long[0];
			this.repetitions = 0L;
			return;
		}
		this.remaining = stepCounts( batch.steps );
		this.repetitions = batch.repetitions;
		if( !batch.ordered ) {
			for( int i = 0, size = batch.steps.size(); i < size; i++ ) {
				this.indices.put( batch.steps.get( i ).pattern, i );
			}
		}
	}

	/**
	 * In an ordered batch only the step at the cursor matches, so a pattern that appears later
	 * returns -1 until the earlier steps finish.
	 */
	private int index( IPatternDetails pattern ) {
		Batch batch = this.batches.peekFirst();
		if( batch == null ) {
			return -1;
		}
		if( batch.ordered ) {
			return batch.steps.get( this.cursor ).pattern.equals( pattern ) ? this.cursor : -1;
		}
		return this.indices.getInt( pattern );
	}

	/**
	 * Returns 0 for a pattern that is not current, else the smaller of maximum and what the step
	 * still owes; the int cast keeps the value because the result is at most maximum.
	 */
	public int limit( IPatternDetails pattern, int maximum ) {
		int index = index( pattern );
		return index < 0 ? 0 : (int) Math.min( maximum, this.remaining[index] );
	}

	/**
	 * An empty queue or an ordered batch returns the inventory unchanged. The reservation reads
	 * remaining counts through index when it is called, so it sees later decrements within the
	 * same repetition.
	 */
	public ICraftingInventory protect( IPatternDetails pattern, ICraftingInventory inventory ) {
		Batch batch = this.batches.peekFirst();
		if( batch == null || batch.ordered ) {
			return inventory;
		}
		if( this.seeds == null ) {
			var patterns = new ObjectArrayList<IPatternDetails>( batch.steps.size() );
			for( int i = 0, size = batch.steps.size(); i < size; i++ ) {
				patterns.add( batch.steps.get( i ).pattern() );
			}
			this.seeds = new CraftingSeedReservations( patterns, stepPattern -> {
				int index = index( stepPattern );
				return index < 0 ? 0L : this.remaining[index];
			} );
		}
		return this.seeds.protect( pattern, inventory );
	}

	/**
	 * Rejects a pattern that is not current and any count above the step's remainder. The cursor
	 * then skips finished leading steps, so remaining {0,2} with cursor 0 moves it to 1. When
	 * every step is done, either another repetition restores the counts or the batch is removed
	 * and the next one starts.
	 */
	public void accepted( IPatternDetails pattern, int count ) {
		int index = index( pattern );
		if( index < 0 || count <= 0 || count > this.remaining[index] ) {
			throw new IllegalStateException( "Push does not match dispatch certificate" );
		}
		this.remaining[index] -= count;
		while( this.cursor < this.remaining.length && this.remaining[this.cursor] == 0L ) {
			this.cursor++;
		}
		if( this.cursor < this.remaining.length ) {
			return;
		}
		if( --this.repetitions > 0L ) {
			this.remaining = stepCounts( this.batches.getFirst().steps );
			this.cursor = 0;
			this.seeds = null;
		} else {
			this.batches.removeFirst();
			startBatch();
		}
	}

	/**
	 * Splits the front batch into a one-repetition batch of the steps still owed, then the full
	 * steps for the repetitions left. With A×5 and B×2 repeated 3 times and remaining {0,2}, it
	 * writes B×2 once, then A×5 and B×2 twice.
	 */
	public NBTTagList writeToNBT( ToIntFunction<IPatternDetails> patternIndex ) {
		NBTTagList list = new NBTTagList();
		boolean first = true;
		for( Batch batch : this.batches ) {
			if( first ) {
				ObjectArrayList<Step> tail = new ObjectArrayList<>();
				for( int i = 0; i < this.remaining.length; i++ ) {
					if( this.remaining[i] > 0L ) {
						tail.add( new Step( batch.steps.get( i ).pattern, this.remaining[i] ) );
					}
				}
				writeBatch( list, new Batch( tail, 1L, batch.ordered ), patternIndex );
				if( this.repetitions > 1L ) {
					writeBatch( list, new Batch( batch.steps, this.repetitions - 1L, batch.ordered ), patternIndex );
				}
				first = false;
			} else {
				writeBatch( list, batch, patternIndex );
			}
		}
		return list;
	}
}
