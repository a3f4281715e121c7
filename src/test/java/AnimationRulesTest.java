/*
 * Checks three rules without the emulator: ByteTableReader.parse splitting a byte record into its
 * counts, conditions and actions, TileMap.readFrom reading a hand-built animation stream, and
 * Animator stepping through a group of that map. The map helper writes shorts in exactly the order
 * readFrom consumes them, so a change to the file layout must change the helper's write order too.
 * The last test sets that map as GameAssets.reader before it makes an Animator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules the scenes and sprites rest on: record parsing, animation files and playing a group. */
public class AnimationRulesTest {

    @Test
    public void aRecordSplitsIntoItsCountConditionsAndActionsAndAShortOneStopsQuietly() {
        ByteTableReader record = new ByteTableReader();
        // As the assertions read it, the leading byte is skipped, -1 is remaining, 2 is the
        // condition count, each condition is a length and its bytes (2: 6, 4, then 1: 4), and then
        // 1 action of length 1 holds 9.
        record.parse(new byte[] {3, -1, 2, 2, 6, 4, 1, 4, 1, 1, 9});
        assertEquals("runs always", -1, record.remaining);
        assertEquals(2, record.conditionCount);
        assertEquals(6, record.conditions[0][0]);
        assertEquals(4, record.conditions[0][1]);
        assertEquals(4, record.conditions[1][0]);
        assertEquals(1, record.actionCount);
        assertEquals(9, record.actions[0][0]);

        ByteTableReader cut = new ByteTableReader();
        // The one condition claims 3 bytes but only 1 and 2 follow, so parsing stops without an
        // exception and no action is counted.
        cut.parse(new byte[] {0, 1, 1, 3, 1, 2});
        assertEquals(1, cut.conditionCount);
        assertEquals(0, cut.actionCount);
    }

    /** Two parts, three frames, groups {0, 1, 2} and {2}. */
    static TileMap map() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A part count of 2, then five shorts per part (5, 0, 0, 16, 32 and 5, 16, 0, 8, 8), then
        // the frame count 3; spriteParts is flat, so index 8 is part 1's fourth value, 8.
        short[] data = {2, 5, 0, 0, 16, 32, 5, 16, 0, 8, 8, 3};
        for (short v : data) {
            out.writeShort(v);
        }
        // Frame 1 alone carries one extra record of the four values 1 to 4, which is what
        // attachPoints[1] holds afterwards.
        for (int f = 0; f < 3; f++) {
            out.writeShort(1);
            out.writeShort(f % 2);
            out.writeShort(-8);
            out.writeShort(-32);
            out.writeShort(0);
            out.writeShort(f == 1 ? 1 : 0);
            if (f == 1) {
                out.writeShort(1);
                out.writeShort(2);
                out.writeShort(3);
                out.writeShort(4);
            }
            out.writeShort(0);
            out.writeShort(0);
        }
        // Two groups follow: group 0 lists 3 frames (0, 1, 2) and group 1 lists 1 frame (2).
        out.writeShort(2);
        out.writeBoolean(false);
        out.writeShort(3);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(2);
        TileMap map = new TileMap();
        map.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return map;
    }

    @Test
    public void anAnimationFileIsReadInOrderAndItsTableAnswersMinusOneOutside() throws Exception {
        TileMap map = map();
        assertEquals(2, map.spriteCount);
        assertEquals("part 1's width", 8, map.spriteParts[8]);
        assertEquals(3, map.frameCount);
        assertEquals(4, map.attachPoints[1][3]);
        assertEquals(2, map.groupCount);
        // Group 1 holds only frame 2, so index 1 in it, and group 2, which doesn't exist, both
        // answer -1 rather than throwing.
        assertEquals(2, map.getFrame(1, 0));
        assertEquals(-1, map.getFrame(1, 1));
        assertEquals(-1, map.getFrame(2, 0));
        assertEquals(1, map.mixFlags(0));
        assertEquals(6, map.mixFlags(7));
    }

    @Test
    public void aGroupPlaysOnceHoldsItsLastFrameAndStartsOverOnReset() throws Exception {
        // setGroup(0) starts on frame 0; two steps reach frame 2 without finishing, and the third
        // step marks the group finished while holding frame 2; group -1 answers -1 at once.
        GameAssets.reader = map();
        Animator sprite = new Animator(1, 0);
        sprite.setGroup(0);
        assertEquals(0, sprite.frame);
        sprite.nextFrame();
        assertEquals("the frame's parts come with it", 4, sprite.attachParts[3]);
        sprite.nextFrame();
        assertFalse(sprite.finished);
        sprite.nextFrame();
        assertTrue(sprite.finished);
        assertEquals("the last frame is held", 2, sprite.frame);
        sprite.reset();
        assertFalse(sprite.finished);
        assertEquals(0, sprite.frame);
        sprite.setGroup(-1);
        assertEquals(-1, sprite.nextFrame());
        assertTrue(sprite.finished);
    }
}
