#!/usr/bin/env python3
"""Writes the language files src/main/resources/lang.en and lang.us (the same English text).

Format (MainScreen.readStrings): exactly 212 records, each as DataOutputStream.writeUTF writes it
(u16 big-endian byte length, then the bytes). ASCII only. '^' breaks a line in wrapped texts.
'%d' / '%04d' / '%02d' only in the templates that formatOne/formatTwo fill (any '%' there is read as
a number field), '%s' only in 58. Names below: the tables readStrings fills with getStrings.
Run: python3 tools/make_lang.py   (from /work/main)
"""
import os
import struct

S = [None] * 212

def put(start, *texts):
    for k, t in enumerate(texts):
        assert S[start + k] is None, start + k
        S[start + k] = t

# 0-12: strings[i] used directly
put(0, "localhost")        # online server host (state 14 opens socket://HOST:15114; login packet, 31 bytes)
put(1, "guest")            # login packet field, at most 8 bytes
put(2, "?")                # locked booth mark; also ends the sound question: settingTexts[0]+" On"+"?"
put(3, "Member code")      # InputForm title: member code, numeric, 16 (state 10 while the code is the default)
put(4, "Nickname")         # InputForm title: nickname, 8 (state 11)
put(5, "Member code")      # InputForm title: member code, numeric, 16 (state 12)
put(6, "Player ID")        # InputForm title: player ID, 10 (state 13)
put(7, "%04d")             # records, total points: ten-thousands, then this with the remainder
put(8, "%d:%02d")          # records: a best kept as a time, minutes and seconds
put(9, "Version ")         # about line, first part
put(10, "MIDlet-Version")  # about line, second part: the application property named here (see notes)
put(11, "..")              # after a ranking name cut to 6 characters
put(12, "%d")              # ranking and match rows: the points of one entry

# 13-14 choiceTexts: state 10, the two lines above Yes/No
put(13, "Connect to the", "online server?")

# 15-25 helpPages: help pages (state 7), wrapped 160 px, at most 16 lines each, scrolled
put(15,
    "BASICS^Move with the arrow keys or 2, 4, 6 and 8. Press 5 or the centre key to select or "
    "to act. The soft keys do what their labels at the bottom of the screen say.",
    "THE HUB^Walk left and right along the row of booths. Press 5 or down to enter the booth in "
    "the middle. A booth marked ? is still closed.",
    "EVENTS^Each booth holds a short event. Before it starts you see its goal. Reach the goal to "
    "open the next booth.",
    "RECORDS^Your best result in every event is kept. All your bests added up give your total "
    "points. See them under Records in the main menu.",
    "RANK^Your total points decide your rank. Earn more points to rise to a higher rank.",
    "ITEMS^Special results earn items. In the dressing room booth choose an item you own and "
    "wear it. Up to 32 items wait to be found.",
    "RANKING^From the Records screen press the Online key to send your bests and see how you "
    "rank against other players.",
    "MATCHES^The online match booth fetches the characters of other players. Press # to start "
    "the match and # again to send the result.",
    "YOUR NAME^Online you are shown by your nickname and your player ID. You can keep them or "
    "change them each time you go online.",
    "OPTIONS^Turn the sound on or off and set the game speed from 1 to 10. Reset Data erases all "
    "records and items.",
    "PAUSE^During an event press the Pause key to resume, restart, change options, read this "
    "help or quit.")

# 26-28 settingTexts: options rows (state 5); 26 also starts the sound question (state 20)
put(26, "Sound", "Speed", "Reset Data")

# 29-33 pauseMenuTexts: pause menu rows (mode 105), in this order
put(29, "Resume", "Restart", "Options", "Help", "Quit")

# 34 loadingLabel: right-hand footer label while loading
put(34, "Loading")

# 35-82 uiTexts (uiTexts[i] = string 35 + i)
put(35, "Erase all records and items? This cannot be undone.")  # [0] reset confirm, message box
put(36, "Nickname")          # [1] title, state 11
put(37, "Player ID")         # [2] title, state 13
put(38, "Member Code")       # [3] title, state 12
put(39, "Press # to send your result online.")  # [4] message: '*' or back in state 18
put(40, "Sending...")        # [5] banner once connected
put(41, "GUEST")             # [6] default player ID (10 max)
put(42, "Your result has been sent.")           # [7] message after a match upload
put(43, "Connecting...")     # [8] banner, state 14
put(44, "Could not connect. Please try again later.")  # [9] message, state 15
put(45, "No opponents found. Please try again later.")  # [10] message, state 17 with none
put(46, "PLAYER")            # [11] default nickname (8 max)
put(47, "")                  # [12] not used by the code
put(48, "Options")           # [13] title, state 5
put(49, "Help")              # [14] title, state 7
put(50, "Records")           # [15] title, state 8
put(51, "About")             # [16] title, state 9
put(52, "Notice")            # [17] title, message box (state 2)
put(53, "Opponents")         # [18] title, state 17 (alternates with the player ID)
put(54, "Match Result")      # [19] title, state 18 (alternates with the player ID)
put(55, "New item!")         # [20] notice, state 6
put(56, "Rank up!")          # [21] notice, state 6
put(57, "New booth open!")   # [22] notice, state 6
put(58, "- %s -")            # [23] notice line template
put(59, " On")               # [24] after "Sound"
put(60, " Off")              # [25] after "Sound"
put(61, "Total")             # [26] records row 0 label; ranking page 0 title
put(62, " m")                # [27] record unit, format 2 (metre icon)
put(63, " people")           # [28] record unit, format 1 (person icon)
put(64, " pts")              # [29] record unit, format 6 (no icon)
put(65, "", "", "")          # [30]-[32] not used by the code
put(68, "Records sent. Here is the ranking.")       # [33] message before state 16
put(69, "Opponents found. Press # to start.")       # [34] message before state 17
put(70, "Try the tutorial?")  # [35] hub, booth 4, extra page above its two buttons (one line)
put(71, "for the ranking:")   # [36] state 11 line 2 (from the match booth)
put(72, "is shown below:")    # [37] state 11 line 2 (from records); state 12 line 2
put(73, "Your nickname")      # [38] state 11 line 1
put(74, "Your member code")   # [39] state 12 line 1
put(75, "0000000000000000")   # [40] default member code: while unchanged, state 10 asks for it
put(76, "Your player ID")     # [41] state 13 line 1 (from the match booth)
put(77, "for online matches:")  # [42] state 13 line 2
put(78, "Your player ID")     # [43] state 13 line 1 (from records)
put(79, "for the ranking:")   # [44] state 13 line 2
put(80, "Keep it or edit it?")  # [45] states 11-13, above the two buttons
put(81, " ft")                # [46] record unit, format 5 (feet icon)
put(82, "LUCKY7")             # [47] player ID that earns item 24 online

# 83-91 softKeyLabels: soft-key labels (changeState picks them)
put(83, "Select")   # [0] main menu, hub (left)
put(84, "Back")     # [1] right on most screens
put(85, "Pause")    # [2] events (left)
put(86, "Menu")     # [3] not used by the code
put(87, "Yes")      # [4] states 20, 21 (left)
put(88, "No")       # [5] states 20, 21 (right)
put(89, "")         # [6] no label (both [6]: no footer bar)
put(90, "Online")   # [7] records (left)
put(91, "Wear")     # [8] dressing room (left)

# 92-93 promptTexts: quit prompt (state 21), two centred lines
put(92, "Do you want to", "quit the game?")

# 94-179 descriptionTexts (descriptionTexts[i] = string 94 + i)
# [2(e-1)] goal of event e = 1..10, formatted with the target (minutes for timed events);
# [2(e-1)+1] shown instead once the goal is reached. [20] online match, shown as it is.
# Wrapped 180 px in the intro (mode 103), centred: '^' keeps each row short for a 176 px screen.
for e in range(1, 11):
    put(94 + 2 * (e - 1),
        "EVENT %d^Goal: %%d^Reach the goal to^open the next booth." % e,
        "EVENT %d^Goal reached!^Now try to beat^your own record." % e)
put(114, "ONLINE MATCH^Play against the^characters of^other players.")
# [21]-[33] booth names (hub name boxes; records rows 1-11; ranking pages 1-11); [33] closed booth
put(115, *["Event %d" % e for e in range(1, 11)])
put(125, "Online Match", "Dressing Room", "???")
# [34]-[53] hub talk after an event, booth k = 0..9: [34+2k] no new record, [35+2k] new record
for k in range(10):
    put(128 + 2 * k,
        "No new record this time. Give it another try!",
        "A new record! Well done. Come back any time.")
# [54]-[65] hub talk once the goal of booth k is reached (booths 10 and 11 always use this)
for k in range(10):
    put(148 + k, "You have cleared this event. Press 5 to play again and raise your record.")
put(158, "Online matches! Play against characters of players from all over. Press 5 to start.")
put(159, "The dressing room. Choose an item you own and wear it. Press 5 to enter.")
# [66]-[77] hub talk before the goal of booth k is reached ([76], [77] not reached: always ready)
for k in range(10):
    put(160 + k, "Welcome! Reach the goal of this event to open the next booth. Press 5 to start.")
put(170, "Online matches are open to everyone.", "The dressing room is open to everyone.")
# [78]-[85] duel tutorial lines, descriptionSeen[57] = 0..7, one per text step of mapTable[46]:
# 0 the Yes/No question, 1 before the fire practice, 2 after it (the time bar blinks), 3 before
# the key-row practice (fire, then up), 4 after it, 5 before the '*' practice (which fills the
# lower bar), 6 after it (powered up while that bar runs empty), 7 the last, before the duel
put(172,
    "Welcome! Do you want to learn how a duel works?",
    "First an attack: press 5 and watch your character strike.",
    "Well done! The bar at the top is your time. Each row of keys you get right adds to it.",
    "Keys appear on the screen. Press them in the same order: 5, then up.",
    "Watch out: a wrong key costs time and starts the row again.",
    "Hits fill the lower bar. When it is full, press * to power up. Try it now!",
    "Powered up! It lasts until the lower bar runs empty.",
    "That is all. You are ready for the duel!")

# 180-211 itemNames: dressing room, itemNames[row * 8 + column], 4 rows of 8
put(180,
    "Red Cap", "Blue Cap", "Straw Hat", "Top Hat", "Crown", "Headband", "Bunny Ears", "Helmet",
    "Sunglasses", "Round Glasses", "Mask", "Eye Patch", "Mustache", "Clown Nose", "Star Sticker", "Monocle",
    "T-Shirt", "Sailor Suit", "Tuxedo", "Kimono", "Armor", "Cape", "Raincoat", "Apron",
    "Sneakers", "Boots", "Sandals", "Roller Skates", "Wings", "Tail", "Backpack", "Golden Suit")

assert all(s is not None for s in S), [i for i, s in enumerate(S) if s is None]
for i, s in enumerate(S):
    assert all(32 <= ord(c) < 127 for c in s), i
    if i not in (7, 8, 12, 58) and not (94 <= i <= 112 and i % 2 == 0):
        assert '%' not in s, i
assert len(S[0]) <= 31 and len(S[1]) <= 8
assert len(S[41]) <= 10 and len(S[46]) <= 8 and len(S[82]) <= 10 and len(S[75]) <= 16

data = b"".join(struct.pack(">H", len(s)) + s.encode("ascii") for s in S)
out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
for name in ("lang.en", "lang.us"):
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)
print(len(S), "strings,", len(data), "bytes")
