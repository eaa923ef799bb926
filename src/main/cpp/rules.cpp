// The rules: a word put down checked and scored, every legal move of a rack found, references.
#include "engine.h"

#include <algorithm>

unsigned char aBoard[225], aPlayer[225];
int iBoard = 0, iLanguage = 0, nRackSize = 7;
std::string szBadWord;

int letterValue(int c) {
    return isBlank(c) ? 0 : aLanguages[iLanguage].aValue[c - 'A'];
}

static int filled(int k) { return aBoard[k] ? aBoard[k] : aPlayer[k]; }

// the cell one step from k along a line (step 1 across, 15 down), -1 off the board
static int next(int k, int step) {
    int n = k + step;
    if (n < 0 || n >= 225 || (step == 1 || step == -1 ? n / 15 != k / 15 : false)) return -1;
    return n;
}

static int letterFactor(int k) {
    int p = getPremium(iBoard, k);
    return p == 2 || p == 3 ? p : 1;
}

static int wordFactor(int k) {
    int p = getPremium(iBoard, k);
    return p == 4 ? 2 : p == 8 ? 3 : 1;
}

// the fixed letters before and after cell k along step, as a word with c on k
static std::string crossWord(int k, int step, int c) {
    std::string w(1, (char) c);
    for (int n = next(k, -step); n >= 0 && aBoard[n]; n = next(n, -step)) w.insert(w.begin(), (char) aBoard[n]);
    for (int n = next(k, step); n >= 0 && aBoard[n]; n = next(n, step)) w.push_back((char) aBoard[n]);
    return w;
}

static int crossScore(int k, int step, int c) {
    std::string w = crossWord(k, step, c);
    if (w.size() < 2) return -1;
    int sum = 0;
    for (unsigned char x : w) sum += letterValue(x);
    return (sum - letterValue(c) + letterValue(c) * letterFactor(k)) * wordFactor(k);
}

int scorePlacement(const Placement &p) {
    int main = 0, mult = 1, cross = 0, placed = 0;
    for (size_t i = 0; i < p.sWord.size(); i++) {
        int k = p.cell(i), c = (unsigned char) p.sWord[i];
        if (aBoard[k]) {
            main += letterValue(aBoard[k]);
            continue;
        }
        placed++;
        main += letterValue(c) * letterFactor(k);
        mult *= wordFactor(k);
        int x = crossScore(k, p.bDown ? 1 : 15, c);
        if (x > 0) cross += x;
    }
    return main * mult + cross + (placed >= 7 ? 50 : 0);
}

// the word fits the board: inside it, on the fixed letters it crosses, with empty ends and at
// least one new tile; a first word covers the start square, across but on board 4
bool fitsBoard(const Placement &p) {
    int step = p.bDown ? 15 : 1, k = p.iStart, placed = 0;
    if (p.sWord.size() < 2 || k < 0 || k >= 225) return false;
    if (!aBoard[POS_START] && ((p.bDown && iBoard != 4) || POS_START < k ||
                               POS_START > k + ((int) p.sWord.size() - 1) * step || (POS_START - k) % step))
        return false;
    int before = next(k, -step);
    if (before >= 0 && aBoard[before]) return false;
    for (size_t i = 0; i < p.sWord.size(); i++, k = next(k, step)) {
        if (k < 0) return false;
        if (aBoard[k] && letterOf(aBoard[k]) != letterOf((unsigned char) p.sWord[i])) return false;
        if (!aBoard[k]) placed++;
        if (i + 1 == p.sWord.size()) {
            int after = next(k, step);
            if (after >= 0 && aBoard[after]) return false;
        }
    }
    return placed > 0;
}

// 0 no tile, -1 not in one line, -2 a gap, -3 touches nothing, -4 first word off the start or
// the wrong way, -5 a blank without letter, -6 a word not in the list, -7 one letter; else points
int validatePlayer(Placement &p) {
    std::vector<int> cells;
    for (int k = 0; k < 225; k++)
        if (aPlayer[k]) cells.push_back(k);
    if (cells.empty()) return 0;
    bool bRow = true, bCol = true;
    for (int k : cells) {
        if (aPlayer[k] == BLANK) return -5;
        bRow = bRow && k / 15 == cells[0] / 15;
        bCol = bCol && k % 15 == cells[0] % 15;
    }
    if (!bRow && !bCol) return -1;
    int bDown = !bRow;
    if (cells.size() == 1) {
        int k = cells[0];
        bool bAcross = (next(k, 1) >= 0 && filled(k + 1)) || (next(k, -1) >= 0 && filled(k - 1));
        bDown = !bAcross && ((k >= 15 && filled(k - 15)) || (k < 210 && filled(k + 15)));
    }
    int step = bDown ? 15 : 1;
    for (int k = cells.front(); k != cells.back(); k += step)
        if (!filled(k)) return -2;
    int start = cells.front(), end = cells.back();
    while (next(start, -step) >= 0 && filled(start - step)) start -= step;
    while (next(end, step) >= 0 && filled(end + step)) end += step;
    p.sWord.clear();
    p.iStart = start;
    p.bDown = bDown;
    bool bTouch = false;
    for (int k = start; k <= end; k += step) {
        p.sWord.push_back((char) filled(k));
        bTouch = bTouch || aBoard[k] || crossWord(k, bDown ? 1 : 15, filled(k)).size() > 1;
    }
    if (!aBoard[POS_START]) {
        if (!aPlayer[POS_START] || (bDown && iBoard != 4)) return -4;
    } else if (!bTouch) return -3;
    if (p.sWord.size() < 2) return -7;
    std::vector<std::string> words(1, p.sWord);
    for (int k : cells) words.push_back(crossWord(k, bDown ? 1 : 15, aPlayer[k]));
    for (auto &w : words) {
        if (w.size() > 1 && !isWord(w)) {
            szBadWord = w;
            return -6;
        }
    }
    return p.nPoints = scorePlacement(p);
}

// the word of fixed letters through cell k: across if it has two letters or more, else down
std::string wordAt(int k) {
    if (k < 0 || k >= 225 || !aBoard[k]) return "";
    std::string w = crossWord(k, 1, aBoard[k]);
    return w.size() > 1 ? w : crossWord(k, 15, aBoard[k]);
}

// ---- every legal move of a rack, best first
static unsigned aCheck[2][225];
static int aCrossSum[2][225];
static bool aAnchor[225];
static int aRack[NB_LETTERS + 1];
static std::vector<Placement> *pMoves;
static std::string sBuffer;
static int iDir, iLineStart, nTiles;

static int cellOf(int line, int pos) { return iDir ? pos * 15 + line : line * 15 + pos; }

static void extend(int line, int pos, int node, int placed, bool bTouch, int main, int mult, int cross) {
    int k = pos < 15 ? cellOf(line, pos) : -1;
    if ((k < 0 || !aBoard[k]) && placed > 0 && bTouch && sBuffer.size() > 1 && trieTerminal(node)) {
        int first = -1;
        for (size_t i = 0; i < sBuffer.size() && first < 0; i++)
            if (!aBoard[cellOf(line, iLineStart + (int) i)]) first = cellOf(line, iLineStart + (int) i);
        // a single tile that also makes a word across is already counted across
        bool bTwice = iDir && placed == 1 && crossWord(first, 1, 'A').size() > 1;
        if (!bTwice) {
            Placement p;
            p.sWord = sBuffer;
            p.iStart = cellOf(line, iLineStart);
            p.bDown = iDir;
            p.nPoints = main * mult + cross + (placed >= 7 ? 50 : 0);
            pMoves->push_back(p);
        }
    }
    if (k < 0) return;
    if (aBoard[k]) {
        int child = trieChild(node, letterOf(aBoard[k]));
        if (!child) return;
        sBuffer.push_back((char) aBoard[k]);
        extend(line, pos + 1, child, placed, bTouch, main + letterValue(aBoard[k]), mult, cross);
        sBuffer.pop_back();
        return;
    }
    if (placed == nTiles) return;
    for (int child = 0, x = 'A'; x < 'A' + NB_LETTERS; x++) {
        if (!(aCheck[iDir][k] & (1u << (x - 'A'))) || !(child = trieChild(node, x))) continue;
        for (int bBlank = 0; bBlank < 2; bBlank++) {
            int from = bBlank ? NB_LETTERS : x - 'A';
            if (aRack[from] == 0) continue;
            int c = bBlank ? x | 0x20 : x, v = letterValue(c) * letterFactor(k);
            int cs = aCrossSum[iDir][k];
            aRack[from]--;
            sBuffer.push_back((char) c);
            extend(line, pos + 1, child, placed + 1, bTouch || aAnchor[k], main + v, mult * wordFactor(k),
                   cross + (cs >= 0 ? (cs + v) * wordFactor(k) : 0));
            sBuffer.pop_back();
            aRack[from]++;
        }
    }
}

std::vector<Placement> generateMoves(const std::string &sRack) {
    std::vector<Placement> moves;
    std::fill(aRack, aRack + NB_LETTERS + 1, 0);
    nTiles = 0;
    for (unsigned char c : sRack) {
        if (c == BLANK) aRack[NB_LETTERS]++;
        else if (c >= 'A' && c < 'A' + NB_LETTERS) aRack[c - 'A']++;
        else continue;
        nTiles++;
    }
    bool bFirst = !aBoard[POS_START];
    for (int k = 0; k < 225; k++) {
        aAnchor[k] = !aBoard[k] && (bFirst ? k == POS_START
                                           : ((next(k, 1) >= 0 && aBoard[k + 1]) || (next(k, -1) >= 0 && aBoard[k - 1]) ||
                                              (k >= 15 && aBoard[k - 15]) || (k < 210 && aBoard[k + 15])));
        for (int d = 0; d < 2; d++) {
            aCheck[d][k] = 0;
            aCrossSum[d][k] = -1;
            if (aBoard[k]) continue;
            std::string w = crossWord(k, d ? 1 : 15, '.');
            if (w.size() == 1) {
                aCheck[d][k] = ~0u;
                continue;
            }
            size_t at = w.find('.');
            aCrossSum[d][k] = 0;
            for (unsigned char c : w) aCrossSum[d][k] += c == '.' ? 0 : letterValue(c);
            for (int x = 'A'; x < 'A' + NB_LETTERS; x++) {
                w[at] = (char) x;
                if (isWord(w)) aCheck[d][k] |= 1u << (x - 'A');
            }
        }
    }
    pMoves = &moves;
    for (iDir = 0; iDir < 2; iDir++) {
        if (bFirst && iDir && iBoard != 4) break;
        for (int line = 0; line < 15; line++) {
            for (iLineStart = 0; iLineStart < 15; iLineStart++) {
                if (iLineStart > 0 && aBoard[cellOf(line, iLineStart - 1)]) continue;
                // an anchor must be within reach of the rack's tiles
                bool bReach = false;
                for (int pos = iLineStart, empties = 0; pos < 15 && !bReach; pos++) {
                    int k = cellOf(line, pos);
                    if (aBoard[k]) continue;
                    if (++empties > nTiles) break;
                    bReach = aAnchor[k];
                }
                if (bReach) extend(line, iLineStart, trieRoot(), 0, false, 0, 1, 0);
            }
        }
    }
    std::stable_sort(moves.begin(), moves.end(), [](const Placement &a, const Placement &b) {
        if (a.nPoints != b.nPoints) return a.nPoints > b.nPoints;
        if (a.iStart != b.iStart) return a.iStart < b.iStart;
        return a.bDown < b.bDown;
    });
    return moves;
}

// ---- references: UI language 1 numbers the rows and letters the columns, others the reverse;
// the row comes first for a word across, the column for a word down
std::string reference(const Placement &p, int iConvention) {
    int row = p.iStart / 15, col = p.iStart % 15;
    std::string szRow = iConvention == 1 ? std::to_string(row + 1) : std::string(1, (char) ('A' + row));
    std::string szCol = iConvention == 1 ? std::string(1, (char) ('A' + col)) : std::to_string(col + 1);
    return p.bDown ? szCol + szRow : szRow + szCol;
}

bool parseReference(const std::string &szRef, int iConvention, Placement &p) {
    size_t i = 0;
    while (i < szRef.size() && szRef[i] == ' ') i++;
    bool bNumberFirst = i < szRef.size() && isdigit((unsigned char) szRef[i]);
    int number = 0, letter = -1;
    for (; i < szRef.size(); i++) {
        char c = szRef[i];
        if (isdigit((unsigned char) c)) number = number * 10 + c - '0';
        else if (c >= 'A' && c <= 'O') letter = c - 'A';
        else if (c >= 'a' && c <= 'o') letter = c - 'a';
        else if (c != ' ') return false;
    }
    if (number < 1 || number > 15 || letter < 0) return false;
    int row = iConvention == 1 ? number - 1 : letter, col = iConvention == 1 ? letter : number - 1;
    p.iStart = row * 15 + col;
    p.bDown = (iConvention == 1) != bNumberFirst;
    return true;
}
