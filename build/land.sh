#!/usr/bin/env bash
# Coordinator's tool: snapshot the shared work tree into /tmp/land, recompute the left-out list there
# from scratch, run the tests, and print what would be committed.
set -u
rm -rf /tmp/land; git -C /work/main worktree prune
git -C /work/main worktree add -q --detach /tmp/land HEAD
(cd /tmp/land && git ls-files -z | xargs -0 rm -f)
(cd /work/main && { git ls-files; git ls-files --others --exclude-standard; } | sort -u | while read -r f; do [ -f "$f" ] && mkdir -p "/tmp/land/$(dirname "$f")" && cp -p "$f" "/tmp/land/$f"; done)
cd /tmp/land
head -2 build/excluded-sources.txt > /tmp/ex-head.txt; cp /tmp/ex-head.txt build/excluded-sources.txt
for f in ${EXTRA_OUT:-}; do echo "$f" >> build/excluded-sources.txt; done
bash build/fixpoint.sh /tmp/tgt-land
